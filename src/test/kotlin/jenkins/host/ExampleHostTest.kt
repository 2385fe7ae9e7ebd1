/*
 * Starts ExampleHost on a temporary root and walks its HTTP routes in one test, where each step
 * relies on the earlier ones. configSubmit points the plugin at the test database,
 * initializeSchema creates the tables, and the posted computers and queue feed the agent telemetry
 * job run through /periodic. A build with a security step, a created view and /manage follow, and
 * host.stop must leave DatabaseManager uninitialized.
 */
package jenkins.host

import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.DatabaseManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.io.File
import java.nio.file.Files

class ExampleHostTest {
    private val root = Files.createTempDirectory("bb-host").toFile()
    /**
     * Port 0 lets the host pick the port, which is read back through host.port().
     */
    private val host = ExampleHost.start(root, 0)
    private val descriptor = "/descriptorByName/io.jenkins.plugins.buildbutler.BuildButlerConfigExtension"

    /**
     * Returns the response body whatever the status code, so assertions inspect the body text
     * only.
     */
    private fun send(method: String, path: String, body: String = ""): String {
        val request = HttpRequest.newBuilder(URI("http://127.0.0.1:${host.port()}$path"))
            .method(method, HttpRequest.BodyPublishers.ofString(body)).build()
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()
    }

    @Test
    fun `every route reaches the plugin`() {
        // The workspace and report that the security step of the build below reads.
        File(root, "ws").mkdirs(); File(root, "ws/report.sarif").writeText("{}")
        assertEquals("""{"saved":true}""", send("POST", "/configSubmit", """{"databaseUrl":"${TestHost.DB_URL}","jenkinsLabel":"ci"}"""))
        assertEquals("ci", BuildButlerLocalConfiguration.get().jenkinsLabel)
        assertTrue(send("POST", "$descriptor/initializeSchema?connectionPoolSize=5").startsWith("""{"kind":"OK""""))
        assertTrue(send("GET", "$descriptor/fillAiProviderItems").contains(""""value":"openai""""))
        // Clears earlier agents so that the query below sees only this host's agent.
        TestHost.sql("DELETE FROM agent_status_history; DELETE FROM agents")

        assertEquals("""{"computers":1}""", send("POST", "/computers", """[{"name":"linux-1","labels":"linux","executors":2}]"""))
        assertEquals("""{"items":1}""", send("POST", "/queue", """[{"task":"app","label":"linux","waitingMs":5000}]"""))
        assertEquals("""{"ran":"Build Butler Local Agent Telemetry"}""", send("POST", "/periodic/AgentTelemetryExtension"))
        // jenkins_instance_id is the host's root URL, including the port it picked.
        assertEquals(listOf("linux-1"), TestHost.sql("SELECT name FROM agents WHERE jenkins_instance_id = 'http://localhost:${host.port()}/'"))

        val build = send("POST", "/job/demo/build", """{"number":2,"result":"SUCCESS","workspace":"${File(root, "ws")}",
            "steps":[{"name":"build_butler_security_log","args":{"path":"report.sarif","tool":"trivy"}}]}""")
        // The submitted configuration set no S3 bucket, and the step's message appears in the
        // build response.
        assertTrue(build.contains("S3 bucket not configured"), build)

        assertTrue(send("POST", "/createView?name=team&mode=Build+Butler+Local+-+Dashboards").contains(""""name":"team""""))
        val manage = send("GET", "/manage")
        assertTrue(manage.contains(""""name":"Build Butler License Monitor","activated":true"""), manage)
        assertTrue(manage.contains(""""views":["team"]"""), manage)
        assertTrue(send("GET", "/buildbutler-local/apiBuilds").contains(""""licenseRequired":true"""))

        host.stop()
        // Stopping the host shuts the database down.
        assertFalse(DatabaseManager.isInitialized())
    }
}

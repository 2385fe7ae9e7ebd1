package io.jenkins.plugins.buildbutler.dashboard

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import hudson.model.TaskListener
import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.listeners.BuildRunListener
import org.junit.jupiter.api.Assertions.assertEquals
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

/** Calls the dashboard's web methods as the host does, behind a valid licence, and records builds through the listener. */
abstract class DashboardSupport {
    protected val action = DashboardRootAction()

    init {
        TestHost.database()
        TestHost.licence(true)
    }

    class Reply(val status: Int, val json: JsonObject) {
        val data: JsonElement get() = json["data"] ?: JsonNull.INSTANCE
    }

    protected fun call(method: (StaplerRequest, StaplerResponse) -> Unit, params: Map<String, String> = emptyMap(), body: String = ""): Reply {
        val rsp = StaplerResponse()
        method(StaplerRequest(params, body), rsp)
        return Reply(rsp.status, JsonParser.parseString(rsp.content).asJsonObject)
    }

    /** The call answers 200 with success; its data. */
    protected fun ok(method: (StaplerRequest, StaplerResponse) -> Unit, params: Map<String, String> = emptyMap(), body: String = ""): JsonElement {
        val reply = call(method, params, body)
        assertEquals(200, reply.status, reply.json.toString())
        assertEquals(true, reply.json["success"].asBoolean, reply.json.toString())
        return reply.data
    }

    protected fun record(job: String, description: String) =
        BuildRunListener().onCompleted(TestHost.run(job, description), TaskListener { System.out })

    protected fun buildId(job: String, number: Int): String =
        TestHost.sql("SELECT id FROM builds WHERE job_name = '$job' AND build_number = $number").single() as String
}

package scratch

import io.jenkins.plugins.buildbutler.TestHost
import io.jenkins.plugins.buildbutler.dashboard.DashboardRootAction
import org.junit.jupiter.api.Test
import org.kohsuke.stapler.StaplerRequest
import org.kohsuke.stapler.StaplerResponse

class ScratchTest {
    @Test
    fun probe() {
        TestHost.database(); TestHost.licence(true)
        TestHost.configure(mapOf("showSeedData" to true))
        val cfg = TestHost.configure()
        if ((TestHost.sql("SELECT count(*) FROM builds WHERE jenkins_instance_id='seed.buildbutler'").single() as Long) == 0L) cfg.doSeedSampleData(TestHost.DB_URL, "5")
        val buildId = TestHost.sql("SELECT id FROM builds WHERE jenkins_instance_id='seed.buildbutler' ORDER BY started_at DESC LIMIT 1").single() as String
        val job = TestHost.sql("SELECT job_name FROM builds WHERE id='$buildId'").single() as String
        val agent = TestHost.sql("SELECT id FROM agents LIMIT 1").single() as String
        val action = DashboardRootAction()
        val params = mapOf("id" to buildId, "buildId" to buildId, "jobs" to job, "jobName" to job, "buildIds" to buildId,
            "pattern" to "Test", "className" to "x", "testName" to "y", "date" to java.time.LocalDate.now().toString(), "agentId" to agent,
            "key" to "ABC-1", "ids" to "1")
        for (m in DashboardRootAction::class.java.methods.filter { it.name.startsWith("do") && it.parameterCount == 2 }.sortedBy { it.name }) {
            if (m.isAnnotationPresent(org.kohsuke.stapler.verb.POST::class.java)) continue
            val rsp = StaplerResponse()
            try { m.invoke(action, StaplerRequest(params, "{}"), rsp) } catch (e: Exception) { println("${m.name} THREW ${e.cause}") ; continue }
            println("${m.name} ${rsp.status} ${rsp.content.take(150).replace("\n"," ")}")
        }
    }
}

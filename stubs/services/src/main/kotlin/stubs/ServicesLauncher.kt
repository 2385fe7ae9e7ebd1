package stubs

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup

/**
 * Starts every outside service the plugin talks to, on localhost, for trying it by hand: the served packages
 * S3Proxy and GreenMail, and the stand-ins for Slack, Jira, Azure DevOps, TestRail, ALM, the LLM providers,
 * PostHog and the licence server. Prints their addresses and the settings that point the plugin at them.
 * The first argument is the first port (default 9100); the services take the ports after it.
 */
fun main(args: Array<String>) {
    val base = args.firstOrNull()?.toInt() ?: 9100
    val s3 = S3ProxyServer("buildbutler", "local-access", "local-secret", base + 1)
    val smtp = GreenMail(ServerSetup(base + 2, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)).also { it.start() }
    val slack = SlackStub(base + 3)
    val jira = JiraStub("dev@localhost", "jira-token", base + 4).also { it.issues["OPS-1"] = "In Progress" }
    val ado = AdoStub("ado-token", base + 5).also { it.workItems[101] = AdoStub.WorkItem("Flaky login test", "Active", "Bug") }
    val testrail = TestRailStub("qa@localhost", "testrail-key", listOf("My Project"), base + 6)
    val alm = AlmStub("alm", "alm-password", mapOf("DEFAULT" to listOf("Demo")), base + 7)
    val llm = LlmStub("llm-key", base + 8)
    val posthog = PostHogStub(base + 9)
    val licence = LicenseStub(base + 10)

    println(
        """
        |Outside services for Build Butler Local (stop with Ctrl-C):
        |  S3 (S3Proxy)        ${s3.endpoint}  bucket buildbutler, access key local-access, secret local-secret
        |  SMTP (GreenMail)    127.0.0.1:${smtp.smtp.port}  no TLS, no login
        |  Slack webhook       ${slack.url}/services/local
        |  Jira                ${jira.url}  dev@localhost / jira-token, issue OPS-1
        |  Azure DevOps        ${ado.url}  project web, token ado-token, work item 101
        |  TestRail            ${testrail.url}  qa@localhost / testrail-key, project "My Project"
        |  ALM                 ${alm.url}  alm / alm-password, domain DEFAULT, project Demo
        |  LLM (all three)     ${llm.url}  API key llm-key
        |  PostHog             ${posthog.url}
        |  Licence server      ${licence.url}  (always refuses)
        |
        |Start the example host pointed at them:
        |  mvn -B -q compile exec:java -Dbuildbutler.posthog.host=${posthog.url} -Dbuildbutler.license.url=${licence.url} -Dbuildbutler.metrics.url=${licence.url} -Dbuildbutler.openai.url=${llm.url} -Dbuildbutler.anthropic.url=${llm.url} -Dbuildbutler.google.url=${llm.url}
        """.trimMargin()
    )
    Runtime.getRuntime().addShutdownHook(Thread {
        listOf(slack, jira, ado, testrail, alm, llm, posthog, licence, s3).forEach { it.close() }
        smtp.stop()
    })
    Thread.currentThread().join()
}

package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Base64

/**
 * Stand-in for Jira Cloud REST v3: `GET /rest/api/3/myself` for the one user it knows, and
 * `POST /rest/api/3/search/jql` answering the issues it holds ([issues]: key → status) named in a `key in (...)` JQL.
 */
class JiraStub(private val email: String, private val apiToken: String, port: Int = 0) : StubHttpServer(port) {

    val issues = mutableMapOf<String, String>()

    override fun handle(call: Call): Reply {
        val expected = "Basic " + Base64.getEncoder().encodeToString("$email:$apiToken".toByteArray())
        if (call.headers.getFirst("Authorization") != expected) return Reply(401, """{"errorMessages":["Unauthorized"]}""")
        return when {
            call.method == "GET" && call.path == "/rest/api/3/myself" ->
                Reply(200, Gson().toJson(mapOf("accountId" to "1", "emailAddress" to email, "displayName" to email.substringBefore('@'))))
            call.method == "POST" && call.path == "/rest/api/3/search/jql" -> {
                val jql = Gson().fromJson(call.body, JsonObject::class.java)["jql"].asString
                val found = Regex("""[A-Za-z][A-Za-z0-9]*-\d+""").findAll(jql).map { it.value.uppercase() }
                    .filter { it in issues }
                    .map { mapOf("key" to it, "fields" to mapOf("status" to mapOf("name" to issues[it]))) }.toList()
                Reply(200, Gson().toJson(mapOf("issues" to found)))
            }
            else -> Reply(404, """{"errorMessages":["not found"]}""")
        }
    }
}

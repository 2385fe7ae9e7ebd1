package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Stand-in for the LLM providers: OpenAI chat completions, Anthropic messages and Google generateContent, for the
 * one API key it knows. The answer is computed from the request: a last user message that is a SQL SELECT comes
 * back as the query to run (in a ```sql block); anything else comes back as the answer.
 */
class LlmStub(private val apiKey: String, port: Int = 0) : StubHttpServer(port) {

    private val gson = Gson()

    override fun handle(call: Call): Reply {
        val body = gson.fromJson(call.body, JsonObject::class.java)
        return when {
            call.path == "/v1/chat/completions" -> {
                if (call.headers.getFirst("Authorization") != "Bearer $apiKey") return unauthorized()
                val text = answer(body.getAsJsonArray("messages").last { it.asJsonObject["role"].asString == "user" }.asJsonObject["content"].asString)
                Reply(200, gson.toJson(mapOf("choices" to listOf(mapOf("index" to 0, "message" to mapOf("role" to "assistant", "content" to text))))))
            }
            call.path == "/v1/messages" -> {
                if (call.headers.getFirst("x-api-key") != apiKey) return unauthorized()
                val text = answer(body.getAsJsonArray("messages").last { it.asJsonObject["role"].asString == "user" }.asJsonObject["content"].asString)
                Reply(200, gson.toJson(mapOf("role" to "assistant", "content" to listOf(mapOf("type" to "text", "text" to text)))))
            }
            call.path.startsWith("/v1beta/models/") && call.path.endsWith(":generateContent") -> {
                if (call.query["key"] != apiKey) return unauthorized()
                val last = body.getAsJsonArray("contents").last { !it.asJsonObject.has("role") || it.asJsonObject["role"].asString == "user" }
                val text = answer(last.asJsonObject.getAsJsonArray("parts")[0].asJsonObject["text"].asString)
                Reply(200, gson.toJson(mapOf("candidates" to listOf(mapOf("content" to mapOf("role" to "model", "parts" to listOf(mapOf("text" to text))))))))
            }
            else -> Reply(404, """{"error":"not found"}""")
        }
    }

    private fun answer(message: String): String =
        if (message.trim().startsWith("SELECT", ignoreCase = true)) "```sql\n${message.trim()}\n```" else message

    private fun unauthorized() = Reply(401, """{"error":{"message":"invalid api key"}}""")
}

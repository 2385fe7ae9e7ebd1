package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject

/** Stand-in for a Slack incoming webhook: accepts JSON posts on any path, keeps them and answers `ok`. */
class SlackStub(port: Int = 0) : StubHttpServer(port) {

    val messages = mutableListOf<JsonObject>()

    override fun handle(call: Call): Reply {
        if (call.method != "POST") return Reply(405, "invalid_method", "text/plain")
        // Malformed JSON ends as a 500 from the base server; Slack answers 400 invalid_payload.
        messages.add(Gson().fromJson(call.body, JsonObject::class.java))
        return Reply(200, "ok", "text/plain")
    }
}

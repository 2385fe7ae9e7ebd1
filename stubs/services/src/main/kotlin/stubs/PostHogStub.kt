package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject

/** Stand-in for PostHog's capture API: accepts batch posts (`POST /batch/`) and keeps their events. */
class PostHogStub(port: Int = 0) : StubHttpServer(port) {

    val events = mutableListOf<JsonObject>()

    override fun handle(call: Call): Reply {
        if (call.method != "POST" || call.path.trimEnd('/') != "/batch") return Reply(404, """{"error":"not found"}""")
        Gson().fromJson(call.body, JsonObject::class.java).getAsJsonArray("batch").forEach { events.add(it.asJsonObject) }
        return Reply(200, """{"status":1}""")
    }
}

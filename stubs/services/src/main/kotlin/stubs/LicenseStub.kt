package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Stand-in for the licence server: validation always refuses (`valid:false`), whatever the key;
 * metrics reports are accepted and kept.
 */
class LicenseStub(port: Int = 0) : StubHttpServer(port) {

    val validations = mutableListOf<JsonObject>()
    val metricsReports = mutableListOf<JsonObject>()

    override fun handle(call: Call): Reply = when (call.path) {
        "/api/v1/validate" -> {
            validations.add(Gson().fromJson(call.body, JsonObject::class.java))
            Reply(200, """{"valid":false,"tier":"unknown","message":"License key is not valid"}""")
        }
        "/api/v1/metrics" -> {
            metricsReports.add(Gson().fromJson(call.body, JsonObject::class.java))
            Reply(200, """{"ok":true}""")
        }
        else -> Reply(404, """{"error":"not found"}""")
    }
}

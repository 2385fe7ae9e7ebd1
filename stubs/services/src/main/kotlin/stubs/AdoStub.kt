package stubs

import com.google.gson.Gson
import java.util.Base64

/**
 * Stand-in for Azure DevOps REST: `GET /<project>/_apis/wit/workitems?ids=...` answers the work items it holds
 * ([workItems]: id → title, state, type) for the one personal access token it knows.
 */
class AdoStub(private val token: String, port: Int = 0) : StubHttpServer(port) {

    data class WorkItem(val title: String, val state: String, val type: String)

    val workItems = mutableMapOf<Int, WorkItem>()

    override fun handle(call: Call): Reply {
        if (call.headers.getFirst("Authorization") != "Basic " + Base64.getEncoder().encodeToString(":$token".toByteArray())) {
            return Reply(401, """{"message":"Unauthorized"}""")
        }
        if (!call.path.endsWith("/_apis/wit/workitems")) return Reply(404, """{"message":"not found"}""")
        val items = (call.query["ids"] ?: "").split(',').mapNotNull { it.trim().toIntOrNull() }.mapNotNull { id ->
            workItems[id]?.let {
                mapOf("id" to id, "url" to "$url${call.path}/$id",
                    "fields" to mapOf("System.Id" to id, "System.Title" to it.title, "System.State" to it.state, "System.WorkItemType" to it.type))
            }
        }
        return Reply(200, Gson().toJson(mapOf("count" to items.size, "value" to items)))
    }
}

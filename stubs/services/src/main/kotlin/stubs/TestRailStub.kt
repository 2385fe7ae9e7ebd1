/*
 * Keeps TestRail entities as maps in memory and answers API v2 query-string calls for one
 * Basic-auth user, numbering every kind from one shared counter.
 */
package stubs

import com.google.gson.Gson
import java.util.Base64

/**
 * Stand-in for the TestRail API v2 (`/index.php?/api/v2/<call>`), holding projects (each with its one suite),
 * sections, cases, milestones, plans, runs and results in memory. It answers the calls TestRailSyncer and the
 * configuration make, for the one user it knows (Basic email:key), always with Content-Type application/json.
 */
class TestRailStub(private val email: String, private val apiKey: String, projectNames: List<String>, port: Int = 0) :
    StubHttpServer(port) {

    private val gson = Gson()
    private var nextId = 1
    private val statuses = listOf("passed", "blocked", "untested", "retest", "failed")
        .mapIndexed { i, s -> mapOf("id" to i + 1, "name" to s, "label" to s.replaceFirstChar { it.uppercase() }) }

    /** Entities by kind ("project", "suite", "section", "case", "milestone", "plan", "run", "result"). */
    val entities = mutableMapOf<String, MutableList<MutableMap<String, Any?>>>()

    init {
        projectNames.forEach {
            val project = add("project", mutableMapOf("name" to it))
            add("suite", mutableMapOf("name" to "Master", "project_id" to project["id"]))
        }
    }

    private fun add(kind: String, entity: MutableMap<String, Any?>): MutableMap<String, Any?> {
        entity["id"] = nextId++
        entities.getOrPut(kind) { mutableListOf() }.add(entity)
        return entity
    }

    private fun list(kind: String) = entities[kind].orEmpty()

    private fun find(kind: String, id: Int) = list(kind).firstOrNull { it["id"] == id }

    override fun handle(call: Call): Reply {
        val expected = "Basic " + Base64.getEncoder().encodeToString("$email:$apiKey".toByteArray())
        if (call.headers.getFirst("Authorization") != expected) return Reply(401, """{"error":"Authentication failed"}""")
        val parts = call.rawQuery.removePrefix("/api/v2/").split('&')
        val params = parts.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
        val action = parts[0].substringBefore('/')
        val id = parts[0].substringAfter('/', "").toIntOrNull() ?: 0
        @Suppress("UNCHECKED_CAST")
        val body = (if (call.body.isBlank()) null else gson.fromJson(call.body, Map::class.java) as Map<String, Any?>).orEmpty()

        // Bulk get_ calls answer only the list and size, without the offset, limit and _links of
        // TestRail's paginated replies, and the field, type, priority and template lookups give an
        // empty list, where TestRail lists its definitions.
        val result: Any? = when (action) {
            "get_current_user" -> mapOf("id" to 1, "name" to email.substringBefore('@'), "email" to email)
            "get_users" -> listOf(mapOf("id" to 1, "name" to email.substringBefore('@'), "email" to email))
            "get_statuses" -> statuses
            "get_case_fields", "get_result_fields", "get_case_types", "get_priorities", "get_templates" -> emptyList<Any>()
            "get_projects" -> mapOf("projects" to list("project"), "size" to list("project").size)
            "get_suites" -> list("suite").filter { it["project_id"] == id }
            "get_sections", "get_cases", "get_milestones", "get_plans" -> {
                val kind = action.removePrefix("get_").removeSuffix("s")
                val items = list(kind).filter { e ->
                    e["project_id"] == id && (params["section_id"] == null || e["section_id"] == params["section_id"]!!.toInt())
                }
                mapOf(kind + "s" to items, "size" to items.size)
            }
            "add_section", "add_milestone", "add_plan", "add_run" -> add(action.removePrefix("add_"), (body + ("project_id" to id)).toMutableMap())
            "add_case" -> add("case", (body + mapOf("section_id" to id, "project_id" to find("section", id)?.get("project_id"))).toMutableMap())
            "update_case" -> find("case", id)?.apply { putAll(body) }
            "add_plan_entry" -> {
                val suite = find("suite", (body["suite_id"] as? Number)?.toInt() ?: 0)
                if (suite == null || suite["project_id"] != find("plan", id)?.get("project_id")) return Reply(400, """{"error":"Field :suite_id is not a valid test suite."}""")
                mapOf("runs" to listOf(add("run", (body + ("plan_id" to id)).toMutableMap())))
            }
            "add_results_for_cases" -> (body["results"] as List<*>).map { add("result", ((it as Map<*, *>).mapKeys { k -> k.key.toString() } + ("run_id" to id)).toMutableMap()) }
            "close_run" -> find("run", id)?.apply { put("is_completed", true) }
            "close_plan" -> find("plan", id)?.apply { put("is_completed", true) }
            else -> return Reply(400, """{"error":"Unknown method $action"}""")
        }
        return if (result == null) Reply(400, """{"error":"Field :$action is not a valid ID."}""") else Reply(200, gson.toJson(result))
    }
}

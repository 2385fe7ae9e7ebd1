/*
 * Answers only collection GETs and POST creates, with no paging, PUT or DELETE, all of which ALM's
 * REST API also serves.
 */
package stubs

import java.util.UUID

/**
 * Stand-in for the ALM REST API (`/qcbin/...`): sign-in with session cookies, domains and projects, and the entities
 * AlmSyncer reads and writes (test folders, tests, test-set folders, test sets, test instances, runs, defects) in
 * ALM's XML entity form. It keeps what it is sent, and refuses an entity that lacks a field it was told is required.
 */
class AlmStub(
    private val user: String,
    private val password: String,
    private val projects: Map<String, List<String>>,
    port: Int = 0
) : StubHttpServer(port) {

    /** A customization field of an entity type ("test" or "defect"). */
    data class CustomField(val entityType: String, val label: String, val physName: String, val required: Boolean)

    val customFields = mutableListOf<CustomField>()

    /** Entities by "domain/project/entity-type", each a field map. */
    val entities = mutableMapOf<String, MutableList<MutableMap<String, String>>>()

    private val sessions = mutableSetOf<String>()
    private var nextId = 1000

    fun entities(domain: String, project: String, type: String): MutableList<MutableMap<String, String>> =
        entities.getOrPut("$domain/$project/$type") {
            when (type) {
                "test-folder" -> mutableListOf(mutableMapOf("id" to "2", "name" to "Subject", "parent-id" to "0"))
                "test-set-folder" -> mutableListOf(mutableMapOf("id" to "1", "name" to "Root", "parent-id" to "0"))
                else -> mutableListOf()
            }
        }

    override fun handle(call: Call): Reply {
        val cookies = (call.headers.getFirst("Cookie") ?: "").split(';').map { it.trim() }
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val path = call.path.removePrefix("/qcbin")
        if (path == "/authentication-point/alm-authenticate" && call.method == "POST") {
            val u = Regex("<user>(.*?)</user>").find(call.body)?.groupValues?.get(1)?.let(::unescape)
            val p = Regex("<password>(.*?)</password>").find(call.body)?.groupValues?.get(1)?.let(::unescape)
            if (u != user || p != password) return Reply(401, "<QCRestException><Title>Authentication failed</Title></QCRestException>", XML)
            val token = UUID.randomUUID().toString()
            sessions.add(token)
            return Reply(200, "", XML, mapOf("Set-Cookie" to listOf("LWSSO_COOKIE_KEY=$token; Path=/")))
        }
        val token = cookies["LWSSO_COOKIE_KEY"]
        if (token == null || token !in sessions) return Reply(401, "<QCRestException><Title>Not authenticated</Title></QCRestException>", XML)
        if (path == "/authentication-point/logout") {
            sessions.remove(token)
            return Reply(200, "", XML)
        }
        if (path == "/rest/site-session" && call.method == "POST") {
            return Reply(201, "", XML, mapOf("Set-Cookie" to listOf("QCSession=${UUID.randomUUID()}; Path=/", "XSRF-TOKEN=${UUID.randomUUID()}; Path=/")))
        }
        if (cookies["XSRF-TOKEN"] != null && call.method == "POST" && call.headers.getFirst("X-XSRF-TOKEN") != cookies["XSRF-TOKEN"]) {
            return Reply(403, "<QCRestException><Title>XSRF token missing</Title></QCRestException>", XML)
        }
        if (path == "/rest/domains") {
            return Reply(200, "<Domains>" + projects.entries.joinToString("") { (d, ps) ->
                "<Domain Name=\"$d\"><Projects>" + ps.joinToString("") { "<Project Name=\"$it\"/>" } + "</Projects></Domain>"
            } + "</Domains>", XML)
        }
        val m = Regex("/rest/domains/([^/]+)/projects/([^/]+)/(.+)").matchEntire(path)
            ?: return Reply(404, "<QCRestException><Title>Not found</Title></QCRestException>", XML)
        val (domain, project, rest) = m.destructured
        if (projects[domain]?.contains(project) != true) return Reply(404, "<QCRestException><Title>Project not found</Title></QCRestException>", XML)

        Regex("customization/entities/([^/]+)/fields").matchEntire(rest)?.let { f ->
            val fields = customFields.filter { it.entityType == f.groupValues[1] }
            return Reply(200, "<Fields>" + fields.joinToString("") {
                "<Field PhysicalName=\"${it.physName}\" Name=\"${it.physName.lowercase()}\" Label=\"${escape(it.label)}\"><Required>${it.required}</Required></Field>"
            } + "</Fields>", XML)
        }
        // A collection path becomes a type by dropping a final s, so tests/5 reads an empty list
        // stored under tests/5, where ALM returns that one entity.
        val type = rest.removeSuffix("s")
        val list = entities(domain, project, type)
        return when (call.method) {
            "GET" -> {
                // A string value is quoted ('...'), with a quote or backslash in it escaped by a backslash
                val condition = Regex("""([\w-]+)\[('(?:[^'\\]|\\.)*'|[^\]'\\]*)]""")
                val query = call.query["query"] ?: ""
                if (query.isNotEmpty() && !Regex("""\{${condition.pattern}(;${condition.pattern})*}""").matches(query)) {
                    return Reply(400, "<QCRestException><Title>Failed to parse the query</Title></QCRestException>", XML)
                }
                val conditions = condition.findAll(query)
                    .associate { it.groupValues[1] to it.groupValues[2].removeSurrounding("'").replace(Regex("""\\(.)"""), "$1") }
                // A condition matches only a stored field equal to its value, while ALM queries
                // also take comparisons, wildcards and OR inside a condition.
                val found = list.filter { e -> conditions.all { (k, v) -> e[k] == v } }
                Reply(200, "<Entities TotalResults=\"${found.size}\">" + found.joinToString("") { entityXml(type, it) } + "</Entities>", XML)
            }
            "POST" -> {
                val fields = Regex("""<Field Name="([^"]+)"><Value>(.*?)</Value></Field>""", RegexOption.DOT_MATCHES_ALL)
                    .findAll(call.body).associate { it.groupValues[1] to unescape(it.groupValues[2]) }.toMutableMap()
                val missing = customFields.filter { it.entityType == type && it.required && fields[it.physName].isNullOrBlank() }
                if (missing.isNotEmpty()) {
                    Reply(400, "<QCRestException><Id>qccore.required-field-missing</Id><Title>The field \"${missing.first().label}\" is required</Title></QCRestException>", XML)
                } else {
                    fields["id"] = (nextId++).toString()
                    list.add(fields)
                    Reply(201, entityXml(type, fields), XML)
                }
            }
            else -> Reply(405, "", XML)
        }
    }

    private fun entityXml(type: String, fields: Map<String, String>) =
        "<Entity Type=\"$type\"><Fields>" + fields.entries.joinToString("") { (k, v) ->
            "<Field Name=\"$k\"><Value>${escape(v)}</Value></Field>"
        } + "</Fields></Entity>"

    private fun escape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun unescape(s: String) =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    private companion object {
        const val XML = "application/xml"
    }
}

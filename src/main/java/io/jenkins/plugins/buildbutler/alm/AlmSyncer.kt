package io.jenkins.plugins.buildbutler.alm

import com.google.gson.Gson
import io.jenkins.plugins.buildbutler.collectors.TestCaseData
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import io.jenkins.plugins.buildbutler.testrail.TestRailSyncer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Element
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Pushes test-case results to ALM (OpenText/Micro Focus ALM REST API).
 *
 * Signs in with session cookies, finds or creates the test-plan folder path under "Subject" and the
 * test-lab folder path under "Root", the tests, the test set and one test instance per result with its
 * status, and (with [DefectConfig.mode] "Create") one defect per failed test.
 */
object AlmSyncer {

    private val LOGGER = Logger.getLogger(AlmSyncer::class.java.name)
    private val GSON = Gson()
    private val XML_TYPE = "application/xml".toMediaType()

    data class MappingRule(
        val jobPattern: String = "*",
        val domain: String = "",
        val project: String = "",
        val testPlanDirectory: String = "",
        val testLabDirectory: String = "",
        val testSet: String = ""
    )

    /** `mode` "Create" files a defect for every failed test; anything else files none. */
    data class DefectConfig(val mode: String = "None")

    data class MissingDefectField(val label: String, val physName: String)

    data class SyncResult(val testSetUrl: String?, val createdDefects: List<String>, val defectErrors: List<String>)

    /** A signed-in ALM session: the cookies ALM has set so far. */
    class AlmSession(val baseUrl: String, val client: OkHttpClient) {
        val cookies = mutableMapOf<String, String>()

        fun buildCookieHeader(): String = cookies.entries.joinToString("; ", transform = AlmSyncerAlmSessionBuildCookieHeaderClosure)
    }

    private data class AlmField(val label: String, val physName: String, val required: Boolean)

    private class AlmException(message: String) : RuntimeException(message)

    // ── Entry points ─────────────────────────────────────────────────────────

    /** Signs in and lists the domains; returns null when that works, else the error. */
    fun testConnection(almUrl: String, almUsername: String, almPassword: String): String? {
        return try {
            val session = signIn(normalizeUrl(almUrl), almUsername, almPassword)
            try {
                request(session, "GET", "/qcbin/rest/domains")
            } finally {
                signOut(session)
            }
            null
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "[Build Butler Local] ALM connection test failed", e)
            e.message ?: e.javaClass.simpleName
        }
    }

    /**
     * Sync at build end: the first mapping rule whose job pattern matches the job is used.
     * Exceptions are caught and logged; they never propagate to the caller.
     */
    fun triggerSync(
        buildId: String?,
        jobFullName: String,
        buildNumber: Int,
        branch: String?,
        testCases: List<TestCaseData>,
        config: BuildButlerLocalConfiguration
    ) {
        try {
            if (!config.almEnabled) return
            if (config.almUrl.isBlank() || config.almUsername.isBlank() || config.getAlmPasswordValue().isBlank()) return

            val mappings: List<MappingRule> = try {
                GSON.fromJson<List<MappingRule>>(config.almMappingsJson, AlmSyncerTriggerSyncMappingsTypeClosure().type) ?: return
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "[Build Butler Local] ALM sync: invalid mappings JSON", e)
                return
            }
            val rule = mappings.firstOrNull { TestRailSyncer.globMatch(it.jobPattern, jobFullName) } ?: return

            val vars = mapOf("JOB_NAME" to jobFullName, "BUILD_NUMBER" to buildNumber.toString(), "GIT_BRANCH" to (branch ?: ""))
            val result = triggerSyncDirect(
                config.almUrl, config.almUsername, config.getAlmPasswordValue(),
                rule.domain, rule.project,
                rule.testPlanDirectory.ifBlank { "Subject\\BuildButler" },
                rule.testLabDirectory.ifBlank { "Root\\BuildButler" },
                rule.testSet.ifBlank { "\$JOB_NAME #\$BUILD_NUMBER" },
                testCases, vars, DefectConfig(),
                parseAlmFieldMappingsForProject(config.almMappingsXml, rule.domain, rule.project),
                true,
                parseAlmDefaultValuesForProject(config.almMappingsXml, rule.domain, rule.project)
            )
            LOGGER.info("[Build Butler Local] ALM sync of $jobFullName #$buildNumber done: ${result.testSetUrl}")
            if (buildId != null && result.testSetUrl != null) {
                BuildRepository.updateAlmRunUrl(buildId, result.testSetUrl)
            }
        } catch (e: Throwable) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] ALM sync failed for $jobFullName #$buildNumber", e)
        }
    }

    /**
     * Syncs [testResults] into one ALM project. Missing credentials are taken from [localConfig]
     * (or the saved configuration). Throws on errors that stop the sync; with [nonBlocking], defect
     * errors are collected in the result instead.
     */
    fun triggerSyncDirect(
        almUrl: String? = null,
        almUsername: String? = null,
        almPassword: String? = null,
        domain: String,
        project: String,
        testPlanDir: String,
        testLabDir: String,
        testSetName: String,
        testResults: List<TestCaseData>,
        vars: Map<String, String>,
        defectConfig: DefectConfig,
        fieldMappings: Map<String, String>,
        nonBlocking: Boolean = false,
        defaultValues: Map<String, String> = emptyMap(),
        localConfig: BuildButlerLocalConfiguration? = null
    ): SyncResult {
        val cfg by lazy { localConfig ?: BuildButlerLocalConfiguration.get() }
        val url = normalizeUrl(almUrl ?: cfg.almUrl)
        val session = signIn(url, almUsername ?: cfg.almUsername, almPassword ?: cfg.getAlmPasswordValue())
        try {
            val base = "/qcbin/rest/domains/$domain/projects/$project"
            val planFolderId = ensureFolderPath(session, base, "test-folder", "Subject", interpolate(testPlanDir, vars))
            val labFolderId = ensureFolderPath(session, base, "test-set-folder", "Root", interpolate(testLabDir, vars))
            val setName = interpolate(testSetName, vars)
            val testSetId = findEntityId(session, base, "test-set", setName, labFolderId)
                ?: createEntity(session, base, "test-set", mapOf("name" to setName, "parent-id" to "$labFolderId", "subtype-id" to "hp.qc.test-set.default"))

            val testFields = resolveExtraFields(session, base, "test", fieldMappings, defaultValues)
            for (tc in testResults) {
                val testName = "${tc.className}.${tc.testName}"
                val testId = findEntityId(session, base, "test", testName, planFolderId)
                    ?: createMinimalTest(session, base, testName, planFolderId, testFields)
                createEntity(session, base, "test-instance", mapOf(
                    "test-id" to testId, "cycle-id" to testSetId, "test-order" to "1",
                    "subtype-id" to "hp.qc.test-instance.MANUAL", "status" to runStatus(tc.status)
                ))
            }

            val createdDefects = mutableListOf<String>()
            val defectErrors = mutableListOf<String>()
            if (defectConfig.mode.equals("Create", ignoreCase = true)) {
                val defectFields = resolveExtraFields(session, base, "defect", fieldMappings, defaultValues)
                for (tc in testResults.filter { it.status == "FAILED" || it.status == "ERROR" }) {
                    try {
                        createdDefects.add(createDefect(session, base, tc, almUsername ?: cfg.almUsername, defectFields))
                    } catch (e: AlmException) {
                        if (!nonBlocking) throw e
                        defectErrors.add(e.message ?: "defect not created")
                    }
                }
            }
            return SyncResult("$url/qcbin/ui/?$domain&$project#/testlab/testsets/$testSetId", createdDefects, defectErrors)
        } finally {
            signOut(session)
        }
    }

    // ── Mapping XML ──────────────────────────────────────────────────────────

    /** (domain, project) of every named project in the mappings XML. */
    fun parseProjectsFromMappingsXml(xml: String): List<Pair<String, String>> {
        val doc = parseXml(xml) ?: return emptyList()
        return elements(doc, "project").mapNotNull { p ->
            val name = p.getAttribute("name")
            val domain = (p.parentNode as? Element)?.getAttribute("name") ?: ""
            if (name.isBlank() || domain.isBlank()) null else domain to name
        }.distinct()
    }

    /** label → alm_field ("" when the field is to be found by its label) for one project. */
    fun parseAlmFieldMappingsForProject(xml: String, domain: String, project: String): Map<String, String> =
        projectMappings(xml, domain, project).associate { it.getAttribute("label") to it.getAttribute("alm_field") }

    /** label → default_value for one project. */
    fun parseAlmDefaultValuesForProject(xml: String, domain: String, project: String): Map<String, String> =
        projectMappings(xml, domain, project).associate { it.getAttribute("label") to it.getAttribute("default_value") }

    private fun projectMappings(xml: String, domain: String, project: String): List<Element> {
        val doc = parseXml(xml) ?: return emptyList()
        val projectElement = elements(doc, "project").firstOrNull {
            it.getAttribute("name").equals(project, true) &&
                (it.parentNode as? Element)?.getAttribute("name").equals(domain, true)
        } ?: return emptyList()
        return elements(projectElement, "mapping").filter { it.getAttribute("label").isNotBlank() }
    }

    private fun parseXml(xml: String): Element? = try {
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream()).documentElement
    } catch (e: Exception) {
        LOGGER.log(Level.FINE, "[Build Butler Local] ALM mappings XML could not be parsed", e)
        null
    }

    private fun elements(parent: Element, tag: String): List<Element> =
        parent.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    // ── Helpers ──────────────────────────────────────────────────────────────

    fun xmlEscape(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

    /** Replaces `${NAME}` and `$NAME` with their values; unknown names stay as they are. */
    fun interpolate(template: String, vars: Map<String, String>): String =
        Regex("""\$\{(\w+)}|\$(\w+)""").replace(template, AlmSyncerInterpolateClosure(vars))

    private fun normalizeUrl(url: String): String = url.trim().trimEnd('/').removeSuffix("/qcbin").trimEnd('/')

    private fun runStatus(status: String): String = when (status) {
        "PASSED" -> "Passed"
        "FAILED", "ERROR" -> "Failed"
        else -> "No Run"
    }

    // ── REST ─────────────────────────────────────────────────────────────────

    private fun signIn(url: String, user: String, password: String): AlmSession {
        val client = OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
        val session = AlmSession(url, client)
        val auth = "<alm-authentication><user>${xmlEscape(user)}</user><password>${xmlEscape(password)}</password></alm-authentication>"
        request(session, "POST", "/qcbin/authentication-point/alm-authenticate", auth)
        request(session, "POST", "/qcbin/rest/site-session", "")
        return session
    }

    private fun signOut(session: AlmSession) {
        try {
            request(session, "GET", "/qcbin/authentication-point/logout")
        } catch (e: Exception) {
            LOGGER.log(Level.FINE, "[Build Butler Local] ALM sign-out failed", e)
        }
    }

    /** Sends one request with the session's cookies and returns the body; a non-2xx answer throws. */
    private fun request(session: AlmSession, method: String, path: String, body: String? = null, query: String? = null): String {
        val url = "${session.baseUrl}$path".toHttpUrl().newBuilder().apply { query?.let { addQueryParameter("query", it) } }.build()
        val builder = Request.Builder().url(url).header("Accept", "application/xml")
            .method(method, body?.toRequestBody(XML_TYPE))
        if (session.cookies.isNotEmpty()) builder.header("Cookie", session.buildCookieHeader())
        session.cookies["XSRF-TOKEN"]?.let { builder.header("X-XSRF-TOKEN", it) }
        session.client.newCall(builder.build()).execute().use { response ->
            response.headers("Set-Cookie").forEach { cookie ->
                val pair = cookie.substringBefore(';')
                session.cookies[pair.substringBefore('=').trim()] = pair.substringAfter('=', "").trim()
            }
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful) throw AlmException("$method $path failed: HTTP ${response.code} ${text.take(500)}")
            return text
        }
    }

    private fun collectionOf(entityType: String) = "${entityType}s"

    private fun entityIds(xml: String, entityType: String): List<Pair<Int, Int>> {
        val idPat = Regex("""<Field Name="id">\s*<Value>(\d+)</Value>""")
        val parentPat = Regex("""<Field Name="parent-id">\s*<Value>(\d+)</Value>""")
        return Regex("""<Entity Type="$entityType">(.*?)</Entity>""", RegexOption.DOT_MATCHES_ALL)
            .findAll(xml).mapNotNull(AlmSyncerFindSubjectRootIdEntriesClosure(idPat, parentPat)).toList()
    }

    private fun findEntityId(session: AlmSession, base: String, entityType: String, name: String, parentId: String): String? {
        val xml = request(session, "GET", "$base/${collectionOf(entityType)}", query = "{name['${name.replace("\\", "\\\\").replace("'", "\\'")}'];parent-id[$parentId]}")
        return entityIds(xml, entityType).firstOrNull()?.first?.toString()
    }

    private fun createEntity(session: AlmSession, base: String, entityType: String, fields: Map<String, String>): String {
        val xml = request(session, "POST", "$base/${collectionOf(entityType)}", entityXml(entityType, fields))
        return entityIds(xml, entityType).firstOrNull()?.first?.toString()
            ?: throw AlmException("ALM did not return the id of the new $entityType")
    }

    private fun entityXml(entityType: String, fields: Map<String, String>): String =
        "<Entity Type=\"$entityType\"><Fields>" +
            fields.entries.joinToString("", transform = AlmSyncerCreateMinimalTestExtraFieldsXmlClosure) +
            "</Fields></Entity>"

    /** Finds the root folder (parent 0) and walks or creates each `\`-separated segment below it. */
    private fun ensureFolderPath(session: AlmSession, base: String, entityType: String, rootName: String, path: String): String {
        val roots = entityIds(request(session, "GET", "$base/${collectionOf(entityType)}", query = "{name['$rootName']}"), entityType)
        var folderId = (roots.firstOrNull { it.second == 0 } ?: roots.firstOrNull()
            ?: throw AlmException("ALM folder '$rootName' not found in $base")).first.toString()
        for (segment in path.split('\\').map { it.trim() }.filter { it.isNotEmpty() }.dropWhile { it.equals(rootName, true) }) {
            folderId = findEntityId(session, base, entityType, segment, folderId)
                ?: createEntity(session, base, entityType, mapOf("name" to segment, "parent-id" to folderId))
        }
        return folderId
    }

    private fun customizationFields(session: AlmSession, base: String, entityType: String): List<AlmField> {
        val xml = request(session, "GET", "$base/customization/entities/$entityType/fields")
        return Regex("""<Field ([^>]*)>(.*?)</Field>""", RegexOption.DOT_MATCHES_ALL).findAll(xml).map { m ->
            fun attr(name: String) = Regex("""$name="([^"]*)"""").find(m.groupValues[1])?.groupValues?.get(1) ?: ""
            AlmField(attr("Label"), attr("PhysicalName"), m.groupValues[2].contains("<Required>true</Required>"))
        }.toList()
    }

    /** physName → value for the mappings that name a field of this entity (by alm_field, or else by label). */
    private fun resolveExtraFields(
        session: AlmSession, base: String, entityType: String,
        fieldMappings: Map<String, String>, defaultValues: Map<String, String>
    ): Map<String, String> {
        val fields = customizationFields(session, base, entityType)
        return fieldMappings.mapNotNull { (label, almField) ->
            val value = defaultValues[label].orEmpty()
            val field = if (almField.isNotBlank()) fields.firstOrNull { it.physName == almField }
                        else fields.firstOrNull { it.label.equals(label, true) }
            if (field == null || value.isBlank()) null else field.physName to value
        }.toMap()
    }

    private fun missingRequired(session: AlmSession, base: String, entityType: String, given: Map<String, String>): List<AlmField> =
        try {
            customizationFields(session, base, entityType).filter { it.required && it.physName !in given }
        } catch (e: AlmException) {
            emptyList()
        }

    private fun createMinimalTest(session: AlmSession, base: String, name: String, folderId: String, extraFields: Map<String, String>): String {
        try {
            return createEntity(session, base, "test", mapOf("name" to name, "parent-id" to folderId, "subtype-id" to "MANUAL") + extraFields)
        } catch (e: AlmException) {
            val missing = missingRequired(session, base, "test", extraFields).map { it.label to it.physName }
            if (missing.isEmpty()) throw e
            throw AlmException(
                "Test '$name' not created: ALM requires " + missing.joinToString(", ", transform = AlmSyncerCreateMinimalTestFieldListClosure) +
                    ". Add to the project's mappings:\n" + missing.joinToString("\n", transform = AlmSyncerCreateMinimalTestXmlSnippetClosure)
            )
        }
    }

    private fun createDefect(session: AlmSession, base: String, tc: TestCaseData, user: String, extraFields: Map<String, String>): String {
        val name = "Test failed: ${tc.className}.${tc.testName}"
        val fields = mapOf(
            "name" to name,
            "description" to listOfNotNull(tc.errorMessage, tc.stackTrace).joinToString("\n\n").ifBlank { name },
            "detected-by" to user,
            "creation-time" to LocalDate.now().toString(),
            "severity" to "2-Medium",
            "status" to "New"
        ) + extraFields
        try {
            return createEntity(session, base, "defect", fields)
        } catch (e: AlmException) {
            val missing = missingRequired(session, base, "defect", extraFields).map { MissingDefectField(it.label, it.physName) }
            if (missing.isEmpty()) throw AlmException("Defect for '${tc.className}.${tc.testName}' not created: ${e.message}")
            throw AlmException(
                "Defect for '${tc.className}.${tc.testName}' not created: ALM requires " +
                    missing.joinToString(", ", transform = AlmSyncerCreateDefectFieldListClosure) +
                    ". Add to the project's mappings:\n" + missing.joinToString("\n", transform = AlmSyncerCreateDefectXmlSnippetClosure)
            )
        }
    }
}

/*
 * Pushes a build's test results to TestRail through its v2 REST API. triggerSync checks the
 * configuration, parses the JSON mapping rules and picks the first rule whose glob pattern matches
 * the job name. It then runs fixed steps in order: project, milestone, plan, section, cases, run
 * or plan entry, results, optional closing, and storing the run URL. Each step calls the private
 * resolvers, which look things up by name and create what is missing; all of them go through
 * testrailApi, and list endpoints go through fetchAllPaginated. One OkHttpClient, base URL and
 * Basic auth header are built for each sync and passed to every call, and the client is shut down
 * when the sync ends.
 */
package io.jenkins.plugins.buildbutler.testrail

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.jenkins.plugins.buildbutler.collectors.TestCaseData
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration
import io.jenkins.plugins.buildbutler.db.repositories.BuildRepository
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Pushes test-case results to TestRail.
 *
 * Exceptions never propagate to the caller; all errors are logged as warnings.
 */
object TestRailSyncer {

    private val LOGGER = Logger.getLogger(TestRailSyncer::class.java.name)
    /**
     * Shared Gson instance that parses the mapping rules, serializes request bodies and parses
     * responses. Untyped parsing yields plain maps, lists and Double numbers, which is why IDs are
     * always read through Number and then toInt.
     */
    private val GSON = Gson()
    /**
     * Media type attached to every request body built in testrailApi.
     */
    private val JSON_TYPE = "application/json".toMediaType()

    // TestRail result status IDs
    private const val STATUS_PASSED = 1
    /**
     * Used for failed results and for any status other than passed and skipped. It is also the
     * only status that triggers failure assignment.
     */
    private const val STATUS_FAILED = 5
    // status_id for skipped is resolved dynamically from the untestedStatus name when configured

    data class MappingRule(
        val jobPattern: String = "",
        // ── Short (primary) keys ──────────────────────────────────────────────
        val project: String? = null,
        val testPath: String? = null,          // supports {jobName}, {branch}
        val testRun: String? = null,           // supports {jobName}, {buildNumber}, {branch}
        val testPlan: String? = null,
        val milestonePath: String? = null,
        val searchMode: String? = null,        // "title" | "path"
        val uploadMode: Int? = null,           // 2 = update existing cases only
        val closeRun: Boolean? = null,
        val closePlan: Boolean? = null,
        val templateName: String? = null,
        val caseType: String? = null,
        val casePriority: String? = null,
        val caseFields: Map<String, String>? = null,
        val resultFields: Map<String, String>? = null,
        val smartFailureAssign: List<String>? = null,
        val fullyQualifiedTestName: Boolean? = null,
        val untestedStatus: String? = null,
        val tagsFieldName: String? = null,
        val disableGrouping: Boolean? = null,
        // ── Legacy keys ───────────────────────────────────────────────────────
        val projectId: Int? = null,
        val suiteId: Int? = null,
        val sectionName: String? = null,
        val runName: String? = null,
        val milestoneId: Int? = null,
        val milestoneName: String? = null,
        val planId: Int? = null,
        val planName: String? = null,
        val customFields: Map<String, String>? = null
    )

    /**
     * Exceptions are caught and logged; they never propagate to the caller.
     */
    fun triggerSync(
        buildId: String?,
        jobName: String,
        buildNumber: Int,
        branch: String?,
        testCases: List<TestCaseData>,
        config: BuildButlerLocalConfiguration
    ) {
        // Outer guard: any exception from the configuration checks, rule parsing or the HTTP steps
        // ends the sync with one warning for this build.
        try {
            if (!config.testrailEnabled) return

            // All three credentials are needed to build the Basic auth header. If one is missing,
            // the sync ends silently, without a log entry.
            if (config.testrailBaseUrl.isBlank() || config.testrailEmail.isBlank() || config.getTestrailApiKeyValue().isBlank()) {
                return
            }

            val mappingsJson = config.testrailMappingsJson
            // Blank mappings here, or an empty rule list below, mean that no job is synced.
            if (mappingsJson.isBlank()) return

            val mappings: List<MappingRule> = try {
                val type = object : TypeToken<List<MappingRule>>() {}.type
                // Gson returns null for an empty or literal null JSON document, and that case
                // returns quietly. Malformed JSON lands in the catch below and is logged.
                GSON.fromJson<List<MappingRule>>(mappingsJson, type) ?: return
            } catch (e: Exception) {
                LOGGER.log(Level.WARNING, "[Build Butler Local] TestRail sync: invalid mappings JSON", e)
                return
            }

            if (mappings.isEmpty()) return

            // Rules are tried in list order, and the first whose jobPattern matches the whole job
            // name wins. For example, with rules "api-*" then "*", the job "api-tests" uses the
            // first. If no rule matches, the sync ends.
            val mapping = mappings.firstOrNull { globMatch(it.jobPattern, jobName) } ?: return

            // Case-insensitive status comparison
            val effectiveCases = testCases.map { it.copy(status = it.status.lowercase()) }

            // Include skipped cases when untested_status is configured
            val includeSkipped = mapping.untestedStatus != null
            // Statuses were lowercased just above, so "SKIPPED" is also dropped here unless the
            // rule names an untestedStatus.
            val casesToSync = if (includeSkipped) effectiveCases
                              else effectiveCases.filter { it.status != "skipped" }
            // Nothing to report, for example when every case was skipped and no untestedStatus is
            // set. Returning here avoids any HTTP call.
            if (casesToSync.isEmpty()) return

            val authHeader = "Basic " + Base64.getEncoder().encodeToString(
                "${config.testrailEmail}:${config.getTestrailApiKeyValue()}".toByteArray(Charsets.UTF_8)
            )
            // Trailing slashes are stripped so that every "$baseUrl/index.php..." URL built later
            // has a single slash.
            val baseUrl = config.testrailBaseUrl.trimEnd('/')

            // HTTP client with 30s connect and 60s read timeouts
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            // This inner try lets the finally block release the client on every exit, including
            // the early returns in the steps below.
            try {

            // Placeholder values for interpolate. A null branch becomes "main", so the testPath
            // "CI/{branch}" resolves to "CI/main".
            val vars = mapOf("jobName" to jobName, "buildNumber" to buildNumber.toString(), "branch" to (branch ?: "main"))

            // ── Step 1: Resolve project ───────────────────────────────────────
            val projectId: Int = when {
                // A project name takes precedence over a numeric projectId. resolveProjectId
                // throws when no project has exactly that name, which ends the sync in the outer
                // catch.
                mapping.project != null -> resolveProjectId(client, baseUrl, authHeader, mapping.project)
                mapping.projectId != null -> mapping.projectId
                else -> {
                    LOGGER.warning("[Build Butler Local] TestRail sync: rule for \"$jobName\" has no project or projectId")
                    return
                }
            }

            // ── Step 2: Resolve or create milestone ───────────────────────────
            val milestoneNameResolved = when {
                // milestonePath takes precedence over the legacy milestoneName. Both are
                // interpolated, so a name such as "Sprint {branch}" gives a separate milestone for
                // each branch.
                mapping.milestonePath != null -> interpolate(mapping.milestonePath, vars)
                mapping.milestoneName != null -> interpolate(mapping.milestoneName, vars)
                else -> null
            }
            // An explicit milestoneId wins over the name. A null result means the run or plan is
            // created without a milestone.
            val milestoneId: Int? = resolveMilestone(client, baseUrl, authHeader, projectId,
                milestoneId = mapping.milestoneId, milestoneName = milestoneNameResolved)

            // ── Step 3: Resolve or create plan ────────────────────────────────
            val planNameResolved = when {
                mapping.testPlan != null -> interpolate(mapping.testPlan, vars)
                mapping.planName != null -> interpolate(mapping.planName, vars)
                else -> null
            }
            // A non-null planId makes step 7 add an entry to that plan instead of creating a
            // standalone run. A plan created here is linked to the milestone from step 2.
            val planId: Int? = resolvePlan(client, baseUrl, authHeader, projectId,
                planId = mapping.planId, planName = planNameResolved, milestoneId = milestoneId)

            // ── Step 4: Resolve or create section (supports nested paths) ─────
            val sectionId: Int = if (mapping.testPath != null) {
                val resolvedPath = interpolate(mapping.testPath, vars)
                // Each slash-separated part becomes a nested section, found or created under the
                // previous one. The ID of the deepest section receives the cases.
                resolveSectionPath(client, baseUrl, authHeader, projectId, resolvedPath, mapping.suiteId)
            } else {
                // Single-section mode: resolveSection matches the name at any depth and creates a
                // top-level section when none exists.
                val sectionName = mapping.sectionName ?: "Automated Tests"
                resolveSection(client, baseUrl, authHeader, projectId, sectionName, mapping.suiteId)
            }

            // ── Step 5: Create or update test cases ───────────────────────────
            val disableGrouping = mapping.disableGrouping == true
            // Fully qualified titles are the default. Only an explicit false, or disableGrouping,
            // makes titles the bare test name.
            val useFullyQualified = !disableGrouping && mapping.fullyQualifiedTestName != false
            // Path mode changes only the keys of the case map, not how case titles are built; see
            // resolveCases.
            val usePathSearch = mapping.searchMode == "path"

            // Returns a map from lookup key to case ID. Cases that were neither found nor created,
            // such as new ones under uploadMode 2, are absent from it. The negated flag fills
            // resolveCases' disableGrouping parameter.
            val caseMap = resolveCases(client, baseUrl, authHeader, projectId, sectionId,
                casesToSync, mapping.suiteId, mapping.caseFields, mapping.caseType, mapping.casePriority,
                mapping.templateName, !useFullyQualified, includeSkipped, mapping.uploadMode, mapping.tagsFieldName,
                mapping.searchMode)

            // ── Step 6: Resolve case IDs for results ──────────────────────────
            fun lookupKey(tc: TestCaseData): String = when {
                // These keys must agree with pathKey in resolveCases. For class "LoginTest" and
                // test "ok", path mode gives "LoginTest/ok", the default gives "LoginTest.ok", and
                // disabled grouping or non-qualified names give "ok".
                usePathSearch  -> "${tc.className}/${tc.testName}"
                disableGrouping -> tc.testName
                useFullyQualified -> "${tc.className}.${tc.testName}"
                else -> tc.testName
            }
            // These IDs fill the run's case_ids. Because include_all is sent as false below, the
            // run holds exactly these cases.
            val caseIds = casesToSync.mapNotNull { tc -> caseMap[lookupKey(tc)] }
            // When no case could be matched or created, no run is created.
            if (caseIds.isEmpty()) return

            // ── Step 7: Create test run or plan entry ─────────────────────────
            val runNameRaw = mapping.testRun ?: mapping.runName ?: "{jobName} #{buildNumber}"
            // The default name for job "api", build 42 is "api #42". Placeholders that have no
            // value stay as written.
            val runName = interpolate(runNameRaw, vars)

            val runId: Int = if (planId != null) {
                // add_plan_entry is given a suite. When the rule has none, the ID of the first
                // suite from get_suites is used, and suite_id stays null if that lookup yields
                // nothing.
                val entryBody = mutableMapOf<String, Any?>(
                    // Without a suite ID, the entry goes to the project's own (first) suite
                    "suite_id" to (mapping.suiteId ?: (((testrailApi(client, baseUrl, authHeader, "GET", "get_suites/$projectId")
                        as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("id") as? Number)?.toInt()),
                    "name" to runName,
                    "case_ids" to caseIds,
                    "include_all" to false
                )
                if (milestoneId != null) entryBody["milestone_id"] = milestoneId
                val entryResult = testrailApi(client, baseUrl, authHeader, "POST",
                    "add_plan_entry/$planId", entryBody) as? Map<*, *>
                // The entry response lists its created runs under "runs", and the first run's ID
                // receives the results. Without an ID, a warning is logged and the sync ends.
                val entryRuns = entryResult?.get("runs") as? List<*>
                val firstRun = entryRuns?.filterIsInstance<Map<*, *>>()?.firstOrNull()
                (firstRun?.get("id") as? Number)?.toInt()
                    ?: run { LOGGER.warning("[Build Butler Local] TestRail sync: no run ID returned from plan entry"); return }
            } else {
                // Standalone run in the project. The suite and milestone are added only when they
                // are known.
                val runBody = mutableMapOf<String, Any?>(
                    "name" to runName,
                    "project_id" to projectId,
                    "case_ids" to caseIds,
                    "include_all" to false
                )
                if (mapping.suiteId != null) runBody["suite_id"] = mapping.suiteId
                if (milestoneId != null) runBody["milestone_id"] = milestoneId

                val runResult = testrailApi(client, baseUrl, authHeader, "POST",
                    "add_run/$projectId", runBody) as? Map<*, *>
                (runResult?.get("id") as? Number)?.toInt()
                    ?: run { LOGGER.warning("[Build Butler Local] TestRail sync: no run ID returned"); return }
            }

            // ── Step 8: Build and push results ────────────────────────────────
            // Resolve custom result fields (labels → system names via TestRail API)
            val rawResultFields = mapping.resultFields ?: mapping.customFields
            val resultFieldsResolved = rawResultFields?.let {
                // Result field labels are mapped to system names once per sync. The resulting map
                // is then merged into every result below.
                resolveFieldKeys(client, baseUrl, authHeader, it, "result")
            }

            // Resolve untested_status name → TestRail status ID
            val untestedStatusId: Int? = mapping.untestedStatus?.let {
                // A name that matches no status gives null. Skipped cases then get no result,
                // although they still take part in case resolution.
                resolveStatusId(client, baseUrl, authHeader, it)
            }

            // Resolve smart-failure-assign emails/names → user IDs (cycling round-robin)
            val assignIds: List<Int> = if (mapping.smartFailureAssign?.isNotEmpty() == true) {
                // Only references that match a user's email or name count. If none match, failed
                // results are left unassigned.
                resolveUsers(client, baseUrl, authHeader, projectId, mapping.smartFailureAssign)
            } else emptyList()
            // This counter is shared across the loop, so assignment rotates over failed results
            // only. For example, users [7, 9] and three failures give 7, 9, 7.
            var assignIndex = 0

            val results = mutableListOf<MutableMap<String, Any?>>()
            for (tc in casesToSync) {
                // Cases missing from caseMap get no result, which keeps the results consistent
                // with the case_ids chosen for the run.
                val caseId = caseMap[lookupKey(tc)] ?: continue

                // Status strings were lowercased earlier. A skipped case without a resolved status
                // is dropped through continue, and any other status, such as "error", is reported
                // as failed.
                val statusId = when (tc.status) {
                    "passed"  -> STATUS_PASSED
                    "skipped" -> untestedStatusId ?: continue   // only include if configured
                    else      -> STATUS_FAILED                   // "failed" → 5; others map to failed
                }

                val result = mutableMapOf<String, Any?>("case_id" to caseId, "status_id" to statusId)

                // Elapsed time is rounded to whole seconds with a floor of one: 0.4 becomes "1s"
                // and 2.6 becomes "3s". A zero or negative duration sends no elapsed value.
                if (tc.duration > 0.0) {
                    val elapsed = maxOf(1L, Math.round(tc.duration))
                    result["elapsed"] = "${elapsed}s"
                }

                val errorMsg = tc.errorMessage
                // The stack trace is appended only when there is an error message; a stack trace
                // on its own is not sent.
                if (!errorMsg.isNullOrBlank()) {
                    var comment = errorMsg
                    val st = tc.stackTrace
                    if (!st.isNullOrBlank()) comment += "\n\n$st"
                    result["comment"] = comment
                }

                // Round-robin assign failures to configured users
                if (statusId == STATUS_FAILED && assignIds.isNotEmpty()) {
                    result["assignedto_id"] = assignIds[assignIndex % assignIds.size]
                    assignIndex++
                }

                // Inject resolved custom result fields
                resultFieldsResolved?.let { result.putAll(it) }

                results.add(result)
            }

            // A single batch call posts all results. If it fails with an HTTP error it throws,
            // which skips closing and URL storage.
            if (results.isNotEmpty()) {
                testrailApi(client, baseUrl, authHeader, "POST", "add_results_for_cases/$runId",
                    mapOf("results" to results))
            }

            // ── Step 9: Close run/plan if requested ───────────────────────────
            if (mapping.closeRun == true) {
                // A failure to close is logged and does not stop the plan close or the URL storage
                // below.
                try { testrailApi(client, baseUrl, authHeader, "POST", "close_run/$runId", emptyMap<String, Any>()) }
                catch (e: Exception) { LOGGER.log(Level.WARNING, "[Build Butler Local] TestRail sync: failed to close run $runId", e) }
            }
            // A plan is closed only when this sync used one.
            if (mapping.closePlan == true && planId != null) {
                try { testrailApi(client, baseUrl, authHeader, "POST", "close_plan/$planId", emptyMap<String, Any>()) }
                catch (e: Exception) { LOGGER.log(Level.WARNING, "[Build Butler Local] TestRail sync: failed to close plan $planId", e) }
            }

            // Persist TestRail run URL
            val runUrl = if (planId != null) "$baseUrl/index.php?/plans/view/$planId"
                         else "$baseUrl/index.php?/runs/view/$runId"
            // The stored link points to the plan when one was used, otherwise to the run. A
            // database failure is only logged, because the results are already in TestRail by
            // then.
            if (buildId != null) {
                try {
                    BuildRepository.updateTestrailRunUrl(buildId, runUrl)
                } catch (e: Exception) {
                    LOGGER.log(Level.WARNING, "[Build Butler Local] TestRail sync: failed to store run URL", e)
                }
            }

            LOGGER.info("[Build Butler Local] TestRail sync: pushed ${results.size} results for run $runId (build $buildId)")

            } finally {
                // Release OkHttpClient resources (thread pool + connection pool)
                client.dispatcher.executorService.shutdown()
                // A new client is built for every sync. Shutting down its dispatcher and evicting
                // pooled connections frees that client's threads and sockets.
                client.connectionPool.evictAll()
            }

        } catch (e: Exception) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] TestRail sync error for build $buildId", e)
        }
    }

    /** Simple glob pattern matching — supports * and ? wildcards (case-sensitive). */
    fun globMatch(pattern: String, text: String): Boolean {
        // Turns the glob into a regex: * becomes .*, ? becomes ., and regex metacharacters are
        // escaped. For example, "release-?.x" becomes release-.\.x.
        val regexStr = buildString {
            for (ch in pattern) {
                when (ch) {
                    '*'  -> append(".*")
                    '?'  -> append(".")
                    '.', '+', '^', '$', '{', '}', '(', ')', '|', '[', ']', '\\' -> {
                        append('\\'); append(ch)
                    }
                    else -> append(ch)
                }
            }
        }
        // The anchors force a match on the whole job name. An empty pattern matches only an empty
        // name.
        return text.matches(Regex("^$regexStr$"))
    }

    // ── HTTP helper ────────────────────────────────────────────────────────

    private fun interpolate(template: String, vars: Map<String, String>): String =
        Regex("\\{(\\w+)}").replace(template) { m -> vars[m.groupValues[1]] ?: m.value }

    /**
     * Sends one request, with a JSON body when body is non-null. A non-2xx status throws with the
     * method, path, code and up to 500 characters of the error body. A response without a JSON
     * Content-Type returns null; any other body is parsed into untyped maps, lists and values.
     */
    private fun testrailApi(
        client: OkHttpClient,
        baseUrl: String,
        authHeader: String,
        method: String,
        path: String,
        body: Any? = null
    ): Any? {
        // The API route sits in the query string after "index.php?", so extra parameters are
        // appended with & rather than ?.
        val url = "$baseUrl/index.php?/api/v2/$path"
        val requestBody = if (body != null) GSON.toJson(body).toRequestBody(JSON_TYPE) else null

        val request = Request.Builder()
            .url(url)
            .header("Authorization", authHeader)
            .header("Content-Type", "application/json")
            .method(method, requestBody)
            .build()

        // use closes the response on every path, including the throw, which returns its
        // connection.
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val errBody = response.body?.string()?.take(500) ?: ""
                throw Exception("TestRail API $method $path returned ${response.code}: $errBody")
            }
            if (!(response.headers["Content-Type"] ?: "").contains("application/json")) return@use null
            response.body?.string()?.let { GSON.fromJson(it, Any::class.java) }
        }
    }

    /**
     * Fetch all pages of a TestRail list endpoint using limit/offset until a short page comes back.
     * Returns the combined list of items from all pages.
     */
    private fun fetchAllPaginated(
        client: OkHttpClient,
        baseUrl: String,
        authHeader: String,
        path: String
    ): List<Map<*, *>> {
        // This must match the limit sent with each request, because a page shorter than it is the
        // stop signal.
        val pageSize = 250
        var offset = 0
        val all = mutableListOf<Map<*, *>>()

        while (true) {
            val paginatedPath = "$path&limit=$pageSize&offset=$offset"
            // A null response, meaning non-JSON, ends paging with whatever has been collected so
            // far.
            val page = testrailApi(client, baseUrl, authHeader, "GET", paginatedPath) ?: break
            // Paginated responses are maps holding the page items under a list-valued key plus a "size" count
            when (page) {
                is List<*> -> { all.addAll(page.filterIsInstance<Map<*, *>>()); break }
                is Map<*, *> -> {
                    // The first list-valued key holds the page items
                    val dataKey = page.keys.firstOrNull { page[it] is List<*> } ?: break
                    val pageItems = (page[dataKey] as List<*>).filterIsInstance<Map<*, *>>()
                    all.addAll(pageItems)
                    // A missing size count stops after this page. For example, 600 items: offsets
                    // 0 and 250 return 250 each, then offset 500 returns 100 and ends the loop.
                    val total = (page["size"] as? Number)?.toInt() ?: break
                    if (total < pageSize || pageItems.size < pageSize) break
                }
                else -> break
            }
            // The offset advances only after a full page, so each request asks for the next block
            // of items.
            offset += pageSize
        }
        return all
    }

    // ── Resolvers ──────────────────────────────────────────────────────────

    private fun resolveProjectId(client: OkHttpClient, baseUrl: String, authHeader: String, projectName: String): Int {
        // The response may be a bare list or a map holding a "projects" list, and both shapes are
        // read.
        val projects = testrailApi(client, baseUrl, authHeader, "GET", "get_projects")
        val list = when (projects) {
            is List<*> -> projects.filterIsInstance<Map<*, *>>()
            is Map<*, *> -> (projects["projects"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList()
            else -> emptyList()
        }
        // The name comparison is exact and case-sensitive.
        val match = list.firstOrNull { it["name"] == projectName }
            ?: throw Exception("TestRail project \"$projectName\" not found")
        return (match["id"] as? Number)?.toInt() ?: throw Exception("TestRail project ID is not a number")
    }

    /**
     * Walks the path from the top, matching each part by both name and parent and creating missing
     * sections. It returns the deepest section's ID. For example, "UI/Login" reuses a top-level
     * "UI" and creates "Login" under it if that is absent.
     */
    private fun resolveSectionPath(client: OkHttpClient, baseUrl: String, authHeader: String, projectId: Int, sectionPath: String, suiteId: Int?): Int {
        // Blank parts are dropped, so "/UI//Login/" is the same as "UI/Login". A path with no
        // parts throws.
        val parts = sectionPath.split("/").filter { it.isNotBlank() }
        if (parts.isEmpty()) throw Exception("Empty testPath")

        val suiteQuery = if (suiteId != null) "&suite_id=$suiteId" else ""
        val existingSections = fetchAllPaginated(client, baseUrl, authHeader,
            "get_sections/$projectId$suiteQuery").toMutableList()

        var parentId: Int? = null
        var resolvedId: Int? = null

        for (part in parts) {
            // A top-level section has no parent_id, which reads as null and so matches parentId
            // null for the first part.
            val existing = existingSections.firstOrNull { s ->
                s["name"] == part && (s["parent_id"] as? Number)?.toInt() == parentId
            }
            if (existing != null) {
                resolvedId = (existing["id"] as? Number)?.toInt()
                parentId = resolvedId
            } else {
                val body = mutableMapOf<String, Any?>("name" to part)
                if (suiteId != null) body["suite_id"] = suiteId
                if (parentId != null) body["parent_id"] = parentId
                val created = testrailApi(client, baseUrl, authHeader, "POST",
                    "add_section/$projectId", body) as? Map<*, *>
                    ?: throw Exception("Failed to create section \"$part\"")
                // The new section joins the local list, so later parts of this path can find it
                // without another fetch.
                existingSections.add(created)
                resolvedId = (created["id"] as? Number)?.toInt()
                parentId = resolvedId
            }
        }

        return resolvedId ?: throw Exception("Failed to resolve section path \"$sectionPath\"")
    }

    private fun resolveSection(client: OkHttpClient, baseUrl: String, authHeader: String, projectId: Int, sectionName: String, suiteId: Int?): Int {
        val suiteQuery = if (suiteId != null) "&suite_id=$suiteId" else ""
        val sections = fetchAllPaginated(client, baseUrl, authHeader,
            "get_sections/$projectId$suiteQuery")

        // The match is by name alone, so a nested section with this name is also reused. A new
        // section is created only at the top level.
        val existing = sections.firstOrNull { it["name"] == sectionName }
        if (existing != null) return (existing["id"] as? Number)?.toInt()
            ?: throw Exception("Section ID not a number")

        val body = mutableMapOf<String, Any?>("name" to sectionName)
        if (suiteId != null) body["suite_id"] = suiteId
        val created = testrailApi(client, baseUrl, authHeader, "POST",
            "add_section/$projectId", body) as? Map<*, *>
            ?: throw Exception("Failed to create section \"$sectionName\"")
        return (created["id"] as? Number)?.toInt() ?: throw Exception("Created section ID not a number")
    }

    /**
     * An explicit ID returns without any HTTP call. Otherwise a milestone with the exact name is
     * reused or a new one is created. Null comes back when the response has no ID.
     */
    private fun resolveMilestone(client: OkHttpClient, baseUrl: String, authHeader: String, projectId: Int, milestoneId: Int?, milestoneName: String?): Int? {
        if (milestoneId != null) return milestoneId
        if (milestoneName == null) return null
        val milestones = fetchAllPaginated(client, baseUrl, authHeader,
            "get_milestones/$projectId")
        val existing = milestones.firstOrNull { it["name"] == milestoneName }
        if (existing != null) return (existing["id"] as? Number)?.toInt()
        val created = testrailApi(client, baseUrl, authHeader, "POST",
            "add_milestone/$projectId", mapOf("name" to milestoneName)) as? Map<*, *>
        return (created?.get("id") as? Number)?.toInt()
    }

    /**
     * Same lookup order as resolveMilestone: explicit ID, then exact-name match, then creation
     * with the optional milestone attached.
     */
    private fun resolvePlan(client: OkHttpClient, baseUrl: String, authHeader: String, projectId: Int, planId: Int?, planName: String?, milestoneId: Int?): Int? {
        if (planId != null) return planId
        if (planName == null) return null
        val plans = fetchAllPaginated(client, baseUrl, authHeader,
            "get_plans/$projectId")
        val existing = plans.firstOrNull { it["name"] == planName }
        if (existing != null) return (existing["id"] as? Number)?.toInt()
        val body = mutableMapOf<String, Any?>("name" to planName)
        if (milestoneId != null) body["milestone_id"] = milestoneId
        val created = testrailApi(client, baseUrl, authHeader, "POST",
            "add_plan/$projectId", body) as? Map<*, *>
        return (created?.get("id") as? Number)?.toInt()
    }

    // ── Dynamic field resolution ───────────────────────────────────────────

    /**
     * Resolve custom_* / system field keys from human-readable field labels to TestRail system names.
     * Entries with keys starting with "custom_" are passed through unchanged.
     * For all other keys, we look up the field by its label and use its system_name.
     * If lookup fails, falls back to "custom_<key>".
     */
    private fun resolveFieldKeys(
        client: OkHttpClient, baseUrl: String, authHeader: String,
        fields: Map<String, String>, type: String  // type: "case" | "result"
    ): Map<String, String> {
        // Type "case" reads case field definitions; any other value reads result fields.
        val endpoint = if (type == "case") "get_case_fields" else "get_result_fields"
        // A failing lookup is swallowed. Every label then stays unmapped and falls back to the
        // custom_ prefix.
        val fieldDefs: List<Map<*, *>> = try {
            val res = testrailApi(client, baseUrl, authHeader, "GET", endpoint)
            if (res is List<*>) res.filterIsInstance<Map<*, *>>() else emptyList()
        } catch (_: Exception) { emptyList() }

        // Build label.lowercase() → system_name map
        val labelToSystem = mutableMapOf<String, String>()
        for (f in fieldDefs) {
            val label = f["label"] as? String ?: continue
            val sysName = f["system_name"] as? String ?: continue
            // Labels are keyed in lowercase, so lookups ignore case. When two fields share a
            // label, the later one wins.
            labelToSystem[label.lowercase()] = sysName
        }

        return buildMap {
            for ((key, value) in fields) {
                when {
                    key.startsWith("custom_") -> put(key, value)
                    else -> {
                        // For example, {"Component": "api"} with a field labelled "component" and
                        // system name "custom_component" yields custom_component. An unknown label
                        // "Owner" becomes "custom_Owner".
                        val sysKey = labelToSystem[key.lowercase()] ?: "custom_$key"
                        put(sysKey, value)
                    }
                }
            }
        }
    }

    /** Resolve case type name → ID via TestRail API (GET /get_case_types). Returns null if not found. */
    private fun resolveCaseTypeId(client: OkHttpClient, baseUrl: String, authHeader: String, typeName: String): Int? {
        // A non-list response gives null, and no type_id is then set on cases.
        val types = testrailApi(client, baseUrl, authHeader, "GET", "get_case_types") as? List<*>
            ?: return null
        val match = types.filterIsInstance<Map<*, *>>()
            .firstOrNull { (it["name"] as? String)?.lowercase() == typeName.lowercase() }
        return (match?.get("id") as? Number)?.toInt()
    }

    /** Resolve priority name → ID via TestRail API (GET /get_priorities). Returns null if not found. */
    private fun resolvePriorityId(client: OkHttpClient, baseUrl: String, authHeader: String, priorityName: String): Int? {
        val priorities = testrailApi(client, baseUrl, authHeader, "GET", "get_priorities") as? List<*>
            ?: return null
        val match = priorities.filterIsInstance<Map<*, *>>()
            .firstOrNull { (it["name"] as? String)?.lowercase() == priorityName.lowercase() }
        return (match?.get("id") as? Number)?.toInt()
    }

    /** Resolve template name → ID via TestRail API (GET /get_templates/{project_id}). Returns null if not found. */
    private fun resolveTemplateId(client: OkHttpClient, baseUrl: String, authHeader: String, projectId: Int, templateName: String): Int? {
        val templates = testrailApi(client, baseUrl, authHeader, "GET", "get_templates/$projectId") as? List<*>
            ?: return null
        val match = templates.filterIsInstance<Map<*, *>>()
            .firstOrNull { (it["name"] as? String)?.lowercase() == templateName.lowercase() }
        return (match?.get("id") as? Number)?.toInt()
    }

    /** Resolve status name (e.g. "untested", "blocked") → status ID via TestRail API (GET /get_statuses). */
    private fun resolveStatusId(client: OkHttpClient, baseUrl: String, authHeader: String, statusName: String): Int? {
        // Matches either the status name or its label, ignoring case. The first match in the list
        // wins.
        val statuses = testrailApi(client, baseUrl, authHeader, "GET", "get_statuses") as? List<*>
            ?: return null
        val match = statuses.filterIsInstance<Map<*, *>>()
            .firstOrNull {
                (it["name"] as? String)?.lowercase() == statusName.lowercase() ||
                (it["label"] as? String)?.lowercase() == statusName.lowercase()
            }
        return (match?.get("id") as? Number)?.toInt()
    }

    /**
     * Resolve user emails or names → user IDs via TestRail API (GET /get_users).
     * Unmatched entries are silently dropped. Returns list of user IDs.
     */
    private fun resolveUsers(client: OkHttpClient, baseUrl: String, authHeader: String, projectId: Int, emailsOrNames: List<String>): List<Int> {
        // Each reference is trimmed and lowercased, then compared with each user's lowercased
        // email and name. The result keeps the input order, which sets the round-robin order used
        // by triggerSync.
        val users = testrailApi(client, baseUrl, authHeader, "GET", "get_users") as? List<*>
            ?: return emptyList()
        val userMaps = users.filterIsInstance<Map<*, *>>()
        return emailsOrNames.mapNotNull { ref ->
            val r = ref.lowercase().trim()
            userMaps.firstOrNull { (it["email"] as? String)?.lowercase() == r || (it["name"] as? String)?.lowercase() == r }
                ?.let { (it["id"] as? Number)?.toInt() }
        }
    }

    /**
     * Create or reuse test cases.
     * searchMode "title" (default): ClassName.testName as title (or testName if disableGrouping).
     * searchMode "path": cases are still matched by title, but keyed in the returned map by className/testName.
     * uploadMode 2 skips creating cases that don't exist yet.
     */
    private fun resolveCases(
        client: OkHttpClient, baseUrl: String, authHeader: String,
        projectId: Int, sectionId: Int, testCases: List<TestCaseData>,
        suiteId: Int?,
        customFields: Map<String, String>?,
        caseType: String?,
        casePriority: String?,
        templateName: String?,
        disableGrouping: Boolean,
        includeSkipped: Boolean,
        uploadMode: Int?,
        tagsFieldName: String?,
        searchMode: String?
    ): Map<String, Int> {
        // Mode 2 means existing cases are updated but missing ones are not created.
        val updateOnly = uploadMode == 2
        val isPathMode = searchMode == "path"

        val suiteQuery = if (suiteId != null) "&suite_id=$suiteId" else ""
        // Only cases in the target section, and in the suite when one is given, are candidates for
        // reuse. A case with the same title elsewhere is not matched.
        val existingCases = fetchAllPaginated(client, baseUrl, authHeader,
            "get_cases/$projectId&section_id=$sectionId$suiteQuery")

        // Resolve label-keyed custom fields to system names
        val resolvedCustomFields = customFields?.let {
            resolveFieldKeys(client, baseUrl, authHeader, it, "case")
        } ?: emptyMap()

        // Resolve named dynamic fields to IDs via TestRail API
        val resolvedTypeId    = caseType?.let { resolveCaseTypeId(client, baseUrl, authHeader, it) }
        val resolvedPriorityId = casePriority?.let { resolvePriorityId(client, baseUrl, authHeader, it) }
        // The template ID is sent only when a case is created, never in updates.
        val resolvedTemplateId = templateName?.let { resolveTemplateId(client, baseUrl, authHeader, projectId, it) }

        // Resolve tags custom field key (e.g. "Tags" → "custom_tags")
        val tagsFieldKey: String? = tagsFieldName?.let { label ->
            resolveFieldKeys(client, baseUrl, authHeader, mapOf(label to ""), "case").keys.firstOrNull()
        }

        // Maps title to ID for existing cases. With duplicate titles, the later entry wins.
        val existingMap = mutableMapOf<String, Int>()
        for (c in existingCases) {
            val title = c["title"] as? String ?: continue
            val id = (c["id"] as? Number)?.toInt() ?: continue
            existingMap[title] = id
        }

        val caseMap = mutableMapOf<String, Int>()

        for (tc in testCases) {
            // Skipped cases are handled only when the rule reports them as untested.
            if (tc.status == "skipped" && !includeSkipped) continue

            val title = if (disableGrouping) tc.testName else "${tc.className}.${tc.testName}"
            // For path mode, key by className/testName so the caller's lookup keys match
            val pathKey = if (isPathMode) "${tc.className}/${tc.testName}" else title

            val caseId: Int?
            if (existingMap.containsKey(title)) {
                caseId = existingMap[title]
                caseMap[pathKey] = caseId!!
                // Update metadata on existing cases
                val updates = mutableMapOf<String, Any?>().apply {
                    putAll(resolvedCustomFields)
                    if (resolvedTypeId != null)     put("type_id",     resolvedTypeId)
                    if (resolvedPriorityId != null) put("priority_id", resolvedPriorityId)
                    // Set test class as the tags field value if configured (uses raw string, not IDs)
                    if (tagsFieldKey != null)       put(tagsFieldKey, tc.className)
                }
                // Update failures are logged only at FINE level, and the existing ID is still used
                // for results.
                if (updates.isNotEmpty()) {
                    try { testrailApi(client, baseUrl, authHeader, "POST", "update_case/$caseId", updates) }
                    catch (e: Exception) { LOGGER.log(Level.FINE, "TestRail update_case failed", e) }
                }
            } else if (!updateOnly) {
                // Create new case (skip if uploadMode=2/update-only)
                val body = mutableMapOf<String, Any?>(
                    "title" to title,
                    "section_id" to sectionId
                ).apply {
                    putAll(resolvedCustomFields)
                    if (suiteId != null)            put("suite_id",    suiteId)
                    if (resolvedTypeId != null)     put("type_id",     resolvedTypeId)
                    if (resolvedPriorityId != null) put("priority_id", resolvedPriorityId)
                    if (resolvedTemplateId != null) put("template_id", resolvedTemplateId)
                    if (tagsFieldKey != null)       put(tagsFieldKey,  tc.className)
                }
                // A non-map response skips this test, so it gets no case ID and therefore no
                // result.
                val created = testrailApi(client, baseUrl, authHeader, "POST",
                    "add_case/$sectionId", body) as? Map<*, *> ?: continue
                caseId = (created["id"] as? Number)?.toInt()
                if (caseId != null) {
                    // The new ID is recorded under its title, so a repeated test title in the same
                    // batch reuses it instead of creating a second case.
                    existingMap[title] = caseId
                    caseMap[pathKey] = caseId
                }
            }
        }

        // Keys follow the same scheme as lookupKey in triggerSync.
        return caseMap
    }

}

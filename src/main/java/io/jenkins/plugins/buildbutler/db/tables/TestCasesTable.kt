package io.jenkins.plugins.buildbutler.db.tables


import org.jetbrains.exposed.sql.Table
import org.jetbrains.exposed.sql.javatime.CurrentDateTime
import org.jetbrains.exposed.sql.javatime.datetime

object TestCasesTable : Table("test_cases") {
    val id = varchar("id", 36)
    val suiteId = varchar("suite_id", 36).references(TestSuitesTable.id)
    val buildId = varchar("build_id", 36).references(BuildsTable.id)
    val className = text("class_name")
    val testName = text("test_name")
    val status = varchar("status", 50)
    /**
     * Stored as a double, unlike the integer durations in builds and stages.
     */
    val duration = double("duration")
    val errorMessage = text("error_message").nullable()
    val stackTrace = text("stack_trace").nullable()
    val organizationId = text("organization_id").nullable()
    val isSeed = bool("is_seed").default(false)
    val createdAt = datetime("created_at").defaultExpression(CurrentDateTime)

    override val primaryKey = PrimaryKey(id)

    init {
        index(false, buildId)
        index(false, suiteId)
        // Lets one test be looked up across all builds by class and test name.
        index(false, className, testName)
    }
}

package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.Column
import org.jetbrains.exposed.sql.Table

/**
 * Table extension that registers a pg_enum column.
 *
 * Usage: `val status = pgEnum("status", "build_status")`
 */
fun Table.pgEnum(name: String, enumTypeName: String): Column<String> =
    registerColumn(name, PgEnumColumnType(enumTypeName))

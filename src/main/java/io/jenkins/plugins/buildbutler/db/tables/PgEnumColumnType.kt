package io.jenkins.plugins.buildbutler.db.tables

import org.jetbrains.exposed.sql.ColumnType
import org.jetbrains.exposed.sql.statements.api.PreparedStatementApi
import org.jetbrains.exposed.sql.statements.jdbc.JdbcPreparedStatementImpl

/**
 * Custom ColumnType for PostgreSQL native enum types.
 *
 * The `setParameter` override passes values to the JDBC driver with the
 * `OTHER` type code instead of as `character varying`.
 */
class PgEnumColumnType(private val enumTypeName: String) : ColumnType<String>() {

    override fun sqlType(): String = enumTypeName

    override fun valueFromDB(value: Any): String = value.toString()

    override fun notNullValueToDB(value: String): Any = value

    /**
     * Doubles single quotes so the value stays one SQL literal, then casts it: O'K becomes
     * 'O''K'::build_status.
     */
    override fun nonNullValueToString(value: String): String = "'${value.replace("'", "''")}'::$enumTypeName"

    override fun setParameter(stmt: PreparedStatementApi, index: Int, value: Any?) {
        // Only the JDBC statement implementation is accepted; any other PreparedStatementApi fails
        // here with ClassCastException.
        val jdbcStmt = (stmt as JdbcPreparedStatementImpl).statement
        // Pass as java.sql.Types.OTHER so PostgreSQL uses unknown type,
        // allowing implicit cast to the enum type on INSERT/UPDATE
        jdbcStmt.setObject(index, value?.toString(), java.sql.Types.OTHER)
    }
}

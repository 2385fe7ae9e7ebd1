/*
 * Sets a transaction-scoped timeout on the raw JDBC connection, then reads each row into a map
 * keyed by column label and serialises the list with the handler's shared Gson.
 */
package io.jenkins.plugins.buildbutler.ai

import java.sql.Connection

import org.jetbrains.exposed.sql.Transaction

/** Transaction body that runs the generated query with a 10-second statement timeout and returns at most 100 rows as JSON. */
internal class AiQueryHandlerExecuteSqlClosure(private val sql: String) : (Transaction) -> String {
    override fun invoke(transaction: Transaction): String {
        val jdbcConn = transaction.connection.connection as Connection
        // SET LOCAL lasts only until the enclosing transaction ends, so it must run before the
        // query on the same connection.
        jdbcConn.createStatement().use { it.execute("SET LOCAL statement_timeout = '10s'") }
        val results = mutableListOf<Map<String, Any?>>()
        jdbcConn.prepareStatement(sql).use { stmt ->
            stmt.executeQuery().use { rs ->
                val meta = rs.metaData
                val colCount = meta.columnCount
                while (rs.next()) {
                    results.add(buildMap {
                        // JDBC columns are numbered from 1, and a repeated label overwrites the
                        // earlier value in the row map.
                        for (i in 1..colCount) put(meta.getColumnLabel(i), rs.getObject(i))
                    })
                    // The check comes after the add, so the 100th row is kept before the loop
                    // stops.
                    if (results.size >= 100) break
                }
            }
        }
        return AiQueryHandler.GSON.toJson(results)
    }
}

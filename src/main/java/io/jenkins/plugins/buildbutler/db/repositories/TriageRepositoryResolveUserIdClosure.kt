package io.jenkins.plugins.buildbutler.db.repositories

import org.jetbrains.exposed.sql.TextColumnType
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.transactions.TransactionManager

/**
 * Resolves which user id to use as author / triager for Jenkins-sourced writes, using raw SQL:
 *
 *  1. If a user row already has `jenkins_user_id = jenkinsUsername`, use that row's `id`.
 *  2. Otherwise, if any user exists, use the first one.
 *  3. Otherwise create a stub `users` row keyed on the Jenkins username with `role = 'admin'`,
 *     using a newly generated UUID, and return that id.
 */
internal class TriageRepositoryResolveUserIdClosure(private val jenkinsUsername: String) : (Transaction) -> String {
    override fun invoke(tx: Transaction): String {
        val conn = TransactionManager.current().connection

        // The false argument asks the statement to return no generated keys.
        val stmt1 = conn.prepareStatement(
            "SELECT id FROM users WHERE jenkins_user_id = ? LIMIT 1",
            false
        )
        // Binds the username as a text parameter rather than splicing it into the SQL.
        stmt1.fillParameters(listOf(TextColumnType() to jenkinsUsername))
        val rs1 = stmt1.executeQuery()
        if (rs1.next()) {
            return rs1.getString(1).also { stmt1.closeIfPossible() }
        }
        stmt1.closeIfPossible()

        // Reached only when no user has this Jenkins id. Without ORDER BY, the database decides
        // which row counts as first.
        val stmt2 = conn.prepareStatement("SELECT id FROM users LIMIT 1", false)
        val rs2 = stmt2.executeQuery()
        if (rs2.next()) {
            return rs2.getString(1).also { stmt2.closeIfPossible() }
        }
        stmt2.closeIfPossible()

        // Reached only when the users table is empty, so this stub becomes the first user and is
        // given the admin role.
        val newId = java.util.UUID.randomUUID().toString()
        // Only the generated UUID is inlined; the other values are bound. NOW() is evaluated by
        // the database.
        val insert = conn.prepareStatement(
            "INSERT INTO users (id, email, name, password_hash, role, jenkins_user_id, created_at) " +
                    "VALUES ('$newId', ?, ?, '', 'admin', ?, NOW())",
            false
        )
        insert.fillParameters(
            listOf(
                TextColumnType() to "$jenkinsUsername@jenkins.local",
                TextColumnType() to jenkinsUsername,
                TextColumnType() to jenkinsUsername
            )
        )
        insert.executeUpdate()
        insert.closeIfPossible()
        return newId
    }
}

/*
 * Gives a transaction callback that selects the email rules whose active flag is true and copies
 * each row's columns into one EmailRuleInternal.
 */
package io.jenkins.plugins.buildbutler.notifications

import io.jenkins.plugins.buildbutler.db.tables.EmailRulesTable
import org.jetbrains.exposed.sql.selectAll

/**
 * Reads all active email rules from the database.
 */
internal object NotificationTriggerEvaluateEmailRulesRulesClosure : (org.jetbrains.exposed.sql.Transaction) -> List<NotificationTrigger.EmailRuleInternal> {
    /**
     * The transaction argument goes unused, so this must run inside an open Exposed transaction;
     * inactive rules never appear in the result.
     */
    override fun invoke(transaction: org.jetbrains.exposed.sql.Transaction): List<NotificationTrigger.EmailRuleInternal> =
        EmailRulesTable.selectAll().where { EmailRulesTable.isActive eq true }.map { row ->
            NotificationTrigger.EmailRuleInternal(
                id = row[EmailRulesTable.id],
                name = row[EmailRulesTable.name],
                jobPattern = row[EmailRulesTable.jobPattern],
                recipients = row[EmailRulesTable.recipients],
                fromAddress = row[EmailRulesTable.fromAddress],
                subjectTemplate = row[EmailRulesTable.subjectTemplate],
                bodySections = row[EmailRulesTable.bodySections],
                consoleLogLines = row[EmailRulesTable.consoleLogLines]
            )
        }
    }

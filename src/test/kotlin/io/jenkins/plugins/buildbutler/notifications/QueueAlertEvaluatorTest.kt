/*
 * Checks that QueueAlertEvaluator.evaluate returns the rules that fire for a queue snapshot: a
 * global rule is compared with the total count and a label rule with the counts of its labels,
 * each against its threshold. One evaluator serves all three calls, so the state it keeps between
 * calls, which the test name ties to a cooldown, decides the second and third results.
 */
package io.jenkins.plugins.buildbutler.notifications

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class QueueAlertEvaluatorTest {
    private fun rule(id: String, mode: String, threshold: Int, labels: List<String> = emptyList()) =
        QueueAlertRule(id, mode, threshold, 0, 60, labels, true)

    @Test
    fun `global and label rules fire at their threshold, once per cooldown`() {
        val evaluator = QueueAlertEvaluator()
        val rules = listOf(rule("g", "global", 5), rule("l", "label", 2, listOf("linux")), rule("x", "label", 2, listOf("win")))

        // x does not fire because win has 1, below its threshold of 2, while g fires at exactly 5.
        assertEquals(listOf("g", "l"), evaluator.evaluate(rules, 5, mapOf("linux" to 2, "win" to 1), 5).map { it.id })
        assertEquals(emptyList<String>(), evaluator.evaluate(rules, 9, mapOf("linux" to 9), 5).map { it.id })
        assertEquals(listOf("g", "l", "x"), evaluator.evaluate(rules, 9, mapOf("win" to 9, "linux" to 9), 0).map { it.id })
    }
}

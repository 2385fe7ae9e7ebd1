/*
 * Holds one seeded queue item's values until they are batch-inserted.
 */
package io.jenkins.plugins.buildbutler.db

data class QueueItemRow(val waitMs: Int, val isStuck: Boolean, val label: String?, val blockage: String?)

/*
 * Holds one pipeline stage's name, position, status and duration before insertion.
 */
package io.jenkins.plugins.buildbutler.db

data class StageRow(val name: String, val idx: Int, val stageStatus: String, val duration: Int)

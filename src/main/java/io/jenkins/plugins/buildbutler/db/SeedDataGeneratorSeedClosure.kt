/*
 * Inserts one agent row per name in SeedDataGenerator.AGENT_NAMES inside the caller's Exposed
 * transaction. Labels, OS and executor count are derived from substrings of each name. After each
 * insert it bumps the shared agentCount, and every row gets the same lastSeenAt, taken from the
 * fixed now.
 */
package io.jenkins.plugins.buildbutler.db

import io.jenkins.plugins.buildbutler.db.tables.AgentsTable
import java.time.LocalDateTime
import java.util.concurrent.atomic.AtomicReference
import org.jetbrains.exposed.sql.Transaction
import org.jetbrains.exposed.sql.insert

/*
 * Populates the agents table and increments the local [agentCount] tally.
 */
internal class SeedDataGeneratorSeedClosure(
    private val agentCount: AtomicReference<Int?>,
    private val now: LocalDateTime,
) : (Transaction) -> Unit {
    override fun invoke(queryContext: Transaction) {
        SeedDataGenerator.AGENT_NAMES.forEachIndexed { i, name ->
            val status = SeedDataGenerator.AGENT_STATUSES[i]
            AgentsTable.insert {
                it[id] = "seed.buildbutler::$name"
                it[jenkinsInstanceId] = "seed.buildbutler"
                it[AgentsTable.name] = name
                it[AgentsTable.status] = status
                it[currentJob] = if (status == "BUILDING") SeedDataGenerator.JOBS.random() else null
                it[labels] =
                    when {
                        // The first matching branch wins, so a name such as linux-gpu gets linux
                        // docker, not gpu cuda.
                        name.contains("linux") -> "linux docker"
                        name.contains("mac") -> "mac xcode"
                        name.contains("windows") -> "windows"
                        name.contains("gpu") -> "gpu cuda"
                        else -> "docker"
                    }
                it[os] =
                    when {
                        name.contains("linux") || name.contains("docker") -> "Linux"
                        name.contains("mac") -> "macOS"
                        name.contains("windows") -> "Windows"
                        else -> "Linux"
                    }
                it[arch] = "amd64"
                it[executors] = if (name.contains("gpu")) 2 else 4
                it[lastSeenAt] = now.format(SeedDataGenerator.ISO_FMT)
            }
            // A null count starts at zero, and the bump follows the insert, so a failed insert is
            // not counted.
            agentCount.set((agentCount.get() ?: 0) + 1)
        }
    }
}

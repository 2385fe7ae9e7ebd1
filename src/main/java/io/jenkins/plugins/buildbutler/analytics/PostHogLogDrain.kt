package io.jenkins.plugins.buildbutler.analytics

import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Forwards the plugin's log records at WARNING and above as analytics events through [PostHogClient],
 * while started.
 */
object PostHogLogDrain {

    private val pluginLogger = Logger.getLogger("io.jenkins.plugins.buildbutler")

    /**
     * capture never throws, so a publish call can never break logging for the plugin.
     */
    private val handler = object : Handler() {
        override fun publish(record: LogRecord) {
            // Only WARNING and above is sent. The message is the raw record message without its
            // parameters, and for an exception only its class name is sent.
            if (record.level.intValue() < Level.WARNING.intValue()) return
            PostHogClient.capture(
                "plugin.log_record",
                mapOf(
                    "level" to record.level.name,
                    "logger" to record.loggerName,
                    "message" to record.message,
                    "exception" to record.thrown?.javaClass?.name
                )
            )
        }

        override fun flush() {}

        override fun close() {}
    }

    @Synchronized
    fun start() {
        // Removing first means repeated start calls still leave exactly one registered handler.
        pluginLogger.removeHandler(handler)
        pluginLogger.addHandler(handler)
    }

    @Synchronized
    fun shutdown() {
        pluginLogger.removeHandler(handler)
    }
}

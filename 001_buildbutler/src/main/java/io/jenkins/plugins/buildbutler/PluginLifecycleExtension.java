package io.jenkins.plugins.buildbutler;

import hudson.Extension;
import hudson.init.InitMilestone;
import hudson.init.Initializer;
import hudson.init.Terminator;

import io.jenkins.plugins.buildbutler.analytics.PostHogClient;
import io.jenkins.plugins.buildbutler.analytics.PostHogLogDrain;
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration;
import io.jenkins.plugins.buildbutler.db.DatabaseManager;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import jenkins.model.Jenkins;

/**
 * Plugin lifecycle hooks for Jenkins.
 *
 * <p>Uses {@code @Initializer} to start background services after all
 * jobs are loaded, and {@code @Terminator} for clean shutdown.
 */
@Extension
public class PluginLifecycleExtension {

    private static final Logger LOGGER = Logger.getLogger(PluginLifecycleExtension.class.getName());
    private static FileHandler fileHandler;

    /**
     * Called by Jenkins on startup to initialize services.
     *
     * <p>Sets up file logging, initializes the database pool from the persisted
     * configuration if a URL is set, and starts the background services
     * (log drain, analytics).</p>
     */
    @Initializer(after = InitMilestone.JOB_LOADED)
    public static void onStartup() {
        setupFileLogging();
        LOGGER.info("[Build Butler Local] Starting...");

        // Try to initialize the database pool from persisted config if a URL was
        // previously saved. This is a best-effort attempt.
        try {
            BuildButlerLocalConfiguration config = BuildButlerLocalConfiguration.get();
            String dbUrl = config.getDatabaseUrlValue();
            if (dbUrl != null && !dbUrl.isEmpty()) {
                DatabaseManager.INSTANCE.initialize(dbUrl, config.getConnectionPoolSize());
                LOGGER.info("[Build Butler Local] Database pool initialized on startup");
            }
        } catch (Exception e) {
            // Best-effort: DB not available yet.
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error initializing database on startup", e);
        }

        try {
            PostHogLogDrain.INSTANCE.start();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error starting log drain", e);
        }

        try {
            PostHogClient.INSTANCE.start();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error starting analytics", e);
        }
    }

    /**
     * Called by Jenkins on shutdown to clean up resources.
     */
    @Terminator
    public static void onShutdown() {
        LOGGER.info("[Build Butler Local] Shutting down...");

        try {
            PostHogLogDrain.INSTANCE.shutdown();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error during log drain shutdown", e);
        }

        try {
            PostHogClient.INSTANCE.shutdown();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error during analytics shutdown", e);
        }

        try {
            DatabaseManager.INSTANCE.shutdown();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error during database shutdown", e);
        }

        if (fileHandler != null) {
            fileHandler.close();
            fileHandler = null;
        }

        LOGGER.info("[Build Butler Local] Shutdown complete.");
    }

    private static void setupFileLogging() {
        try {
            File logsDir = new File(Jenkins.get().getRootDir(), "logs");
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }
            fileHandler = new FileHandler(
                    new File(logsDir, "buildbutler.log").getAbsolutePath(),
                    5 * 1024 * 1024,
                    3,
                    true);
            fileHandler.setFormatter(new SimpleFormatter());
            fileHandler.setLevel(Level.ALL);
            Logger pluginLogger = Logger.getLogger("io.jenkins.plugins.buildbutler");
            pluginLogger.addHandler(fileHandler);
            pluginLogger.setLevel(Level.FINE);
            LOGGER.info("[Build Butler Local] File logging enabled at "
                    + new File(logsDir, "buildbutler.log").getAbsolutePath());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Failed to set up file logging", e);
        }
    }
}

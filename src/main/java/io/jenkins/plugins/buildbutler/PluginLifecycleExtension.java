package io.jenkins.plugins.buildbutler;

import hudson.Extension;
import hudson.init.InitMilestone;
import hudson.init.Initializer;
import hudson.init.Terminator;

import io.jenkins.plugins.buildbutler.analytics.PostHogClient;
import io.jenkins.plugins.buildbutler.analytics.PostHogLogDrain;
import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration;
import io.jenkins.plugins.buildbutler.db.DatabaseManager;
import io.jenkins.plugins.buildbutler.license.LicenseManager;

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

        BuildButlerLocalConfiguration config = BuildButlerLocalConfiguration.get();

        // Initialize database if configured (before the license manager)
        try {
            String dbUrl = config.getDatabaseUrlValue();
            if (dbUrl != null && !dbUrl.isEmpty()) {
                DatabaseManager.INSTANCE.initialize(dbUrl, config.getConnectionPoolSize());
                DatabaseManager.INSTANCE.initSchema();
                LOGGER.info("[Build Butler Local] Database pool initialized and schema migrated on startup");
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error initializing database on startup", e);
        }

        // Initialize license manager
        try {
            String licenseKey = config.getLicenseKeyValue();
            String instanceId = config.getAnalyticsId();
            LicenseManager.INSTANCE.initialize(licenseKey, instanceId);
            LOGGER.info("[Build Butler Local] License manager initialized");
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error initializing license manager", e);
        }

        // Start the log drain
        try {
            PostHogLogDrain.INSTANCE.start();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error starting log drain", e);
        }

        // Initialize analytics using the PostHogClient singleton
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
            LicenseManager.INSTANCE.shutdown();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error during license manager shutdown", e);
        }

        // Shutdown the log drain
        try {
            PostHogLogDrain.INSTANCE.shutdown();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error during log drain shutdown", e);
        }

        // Shutdown analytics
        try {
            PostHogClient.INSTANCE.shutdown();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[Build Butler Local] Error during analytics shutdown", e);
        }

        // Shutdown database connection pool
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
                5 * 1024 * 1024, // 5 MB
                3,               // 3 rotated files
                true             // append
            );
            fileHandler.setFormatter(new SimpleFormatter());
            fileHandler.setLevel(java.util.logging.Level.ALL);
            // Attach to our package logger
            Logger pluginLogger = Logger.getLogger("io.jenkins.plugins.buildbutler");
            pluginLogger.addHandler(fileHandler);
            pluginLogger.setLevel(java.util.logging.Level.FINE);
            LOGGER.info("[Build Butler Local] File logging enabled at " +
                new File(logsDir, "buildbutler.log").getAbsolutePath());
        } catch (IOException e) {
            LOGGER.log(java.util.logging.Level.WARNING,
                "[Build Butler Local] Failed to set up file logging", e);
        }
    }
}

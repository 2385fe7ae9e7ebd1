/*
 * Defines the build_butler_security_log Pipeline step, which reads a report from the workspace on
 * a non-blocking thread and stores it in the configured S3 bucket. The step object holds the path
 * and an optional tool name. The start method hands it to Execution, which pulls the workspace,
 * listener and environment from the step context that the descriptor declares. Execution reads the
 * global configuration, builds a new S3 client for each run, uploads the content under a random
 * UUID and, on success, records the report through SecurityLogHelper. A missing file, empty
 * content or an unset bucket only logs a message and ends the step without error.
 */
package io.jenkins.plugins.buildbutler.steps;

import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.model.TaskListener;

import io.jenkins.plugins.buildbutler.config.BuildButlerLocalConfiguration;
import io.jenkins.plugins.buildbutler.storage.S3StorageClient;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.jenkinsci.plugins.workflow.steps.Step;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;
import org.jenkinsci.plugins.workflow.steps.StepExecution;
import org.jenkinsci.plugins.workflow.steps.SynchronousNonBlockingStepExecution;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;

/**
 * Pipeline step that reads a security report file from the workspace and uploads it to S3.
 *
 * <p>Usage in a {@code declarative} pipeline:
 *
 * <pre>{@code
 * build_butler_security_log path: 'results.sarif', tool: 'trivy'
 * }</pre>
 *
 * <p>The step reads the file specified by {@code path} relative to the current workspace,
 * uploads it to S3 via PutObject, and records a reference to the uploaded report.</p>
 */
public class SecurityLogStepExtension extends Step {

    private static final Logger LOGGER = Logger.getLogger(SecurityLogStepExtension.class.getName());

    private final String path;
    /**
     * Defaults to "unknown" when the step call omits tool, and that value then reaches both
     * insertReport and the success log line.
     */
    private String tool = "unknown";

    /**
     * Creates a new security log step with the given file path.
     *
     * @param path path to the security report file, relative to workspace
     */
    @DataBoundConstructor
    public SecurityLogStepExtension(String path) {
        this.path = path;
    }

    public String getPath() { return path; }
    public String getTool() { return tool; }

    /**
     * Sets the security tool identifier.
     *
     * <p>Marked as {@code @DataBoundSetter} so it can be given as an optional step argument:
     * {@code build_butler_security_log path: 'results.sarif', tool: 'trivy'}</p>
     *
     * @param tool tool name (e.g., "trivy", "grype", "snyk")
     */
    @DataBoundSetter
    public void setTool(String tool) {
        this.tool = tool;
    }

    @Override
    public StepExecution start(StepContext context) throws Exception {
        return new Execution(this, context);
    }

    private static class Execution extends SynchronousNonBlockingStepExecution<Void> {
        private static final long serialVersionUID = 1L;
        /**
         * Marked transient, so the step is excluded when the execution is serialized.
         */
        private final transient SecurityLogStepExtension step;

        Execution(SecurityLogStepExtension step, StepContext context) {
            super(context);
            this.step = step;
        }

        @Override
        protected Void run() throws Exception {
            FilePath workspace = getContext().get(FilePath.class);
            // The descriptor requires a FilePath, but an absent one still fails the step here with
            // an IllegalStateException.
            if (workspace == null) throw new IllegalStateException("No workspace available");

            TaskListener listener = getContext().get(TaskListener.class);
            EnvVars env = getContext().get(EnvVars.class);
            PrintStream logger = listener.getLogger();

            // The path is resolved against the workspace, so 'reports/results.sarif' names a file
            // below the workspace root.
            FilePath reportFile = workspace.child(step.getPath());
            if (!reportFile.exists()) {
                logger.println("[build-butler-local] Security report not found at " + step.getPath());
                // Returning null ends the step normally, so a missing report does not fail the
                // build.
                return null;
            }

            String content = reportFile.readToString();
            // Whitespace-only content such as "  \n" counts as empty and is not uploaded.
            if (content == null || content.trim().isEmpty()) {
                logger.println("[build-butler-local] Security report is empty");
                return null;
            }

            String jobName = env != null ? env.get("JOB_NAME", "unknown") : "unknown";
            int buildNumber;
            try {
                // BUILD_NUMBER "42" gives 42, while an absent environment or a non-numeric value
                // such as "abc" falls back to 0.
                buildNumber = Integer.parseInt(env != null ? env.get("BUILD_NUMBER", "0") : "0");
            } catch (NumberFormatException e) {
                buildNumber = 0;
            }

            // The same UUID names the S3 object and identifies the recorded report.
            String id = UUID.randomUUID().toString();
            BuildButlerLocalConfiguration config = BuildButlerLocalConfiguration.Companion.get();
            String endpointUrl = config.getS3EndpointUrl();
            String bucketName = config.getS3BucketName();
            String accessKey = config.getS3AccessKeyIdValue();
            String secretKey = config.getS3SecretAccessKeyValue();
            String region = config.getS3Region();
            String pathPrefix = config.getS3PathPrefix();
            boolean usePathStyle = config.getS3UsePathStyle();

            // This is checked only after the file has been read, so with no bucket set the report
            // is read but never uploaded.
            if (bucketName == null || bucketName.isEmpty()) {
                logger.println("[build-butler-local] S3 bucket not configured, skipping security report upload");
                return null;
            }

            // Null settings become empty strings, except the region, which defaults to
            // "us-east-1".
            S3StorageClient s3 = new S3StorageClient(
                    endpointUrl != null ? endpointUrl : "",
                    bucketName,
                    accessKey != null ? accessKey : "",
                    secretKey != null ? secretKey : "",
                    region != null ? region : "us-east-1",
                    pathPrefix != null ? pathPrefix : "",
                    usePathStyle);

            try {
                // The key returned by buildKey is the one recorded, while putObject receives the
                // relative "security-reports/<id>" string.
                String objectKey = s3.buildKey("security-reports", id);
                boolean uploaded = s3.putObject("security-reports/" + id, content);

                if (uploaded) {
                    // The report is recorded only after a successful upload, and the content's
                    // character count is passed for both size arguments.
                    SecurityLogHelper.INSTANCE.insertReport(
                        id, null, jobName, buildNumber,
                        step.getTool(), objectKey, content.length(), content.length(), false);
                    logger.println("[build-butler-local] Security report uploaded (" + step.getTool() + ")");
                } else {
                    logger.println("[build-butler-local] WARNING: Failed to upload security report to S3");
                }
            } finally {
                // Runs in finally so the client is shut down even when putObject or insertReport
                // throws.
                s3.shutdown();
            }
            return null;
        }
    }

    @Extension
    public static class DescriptorImpl extends StepDescriptor {
        @Override
        public String getFunctionName() {
            return "build_butler_security_log";
        }

        @Override
        public String getDisplayName() {
            return "Upload security report to Build Butler Local";
        }

        @Override
        public Set<? extends Class<?>> getRequiredContext() {
            // Declaring these types means Pipeline only allows the step where a workspace,
            // listener and environment exist, such as inside a node block.
            Set<Class<?>> ctx = new HashSet<>();
            ctx.add(FilePath.class);
            ctx.add(TaskListener.class);
            ctx.add(EnvVars.class);
            return ctx;
        }
    }
}

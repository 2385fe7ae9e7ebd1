// Stand-in for the Jenkins host: the example start. It creates the stand-in Jenkins, registers the plugin's
// @Extension classes, runs its @Initializer methods, serves the routes below on localhost, runs each
// AsyncPeriodicWork on its period and the @Terminator methods on stop. It does the host's part and no more.
//
//   GET|POST /<urlName>/<name>               RootAction web method do<Name>(StaplerRequest, StaplerResponse)
//   POST     /configSubmit                   JSON body -> configure(req, json) of each GlobalConfiguration
//   GET|POST /descriptorByName/<id>/<name>   form action do<Name>(@QueryParameter ...) of that configuration
//   POST     /job/<name>/build               JSON run description -> a WorkflowRun through every RunListener
//   POST     /computers, /queue              JSON -> the agents and queue items Jenkins reports
//   POST     /periodic/<name>                runs that AsyncPeriodicWork now
//   GET      /manage                         administrative monitors and view types
//   POST     /createView?name=..&mode=..     creates a view of a registered type
package jenkins.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.init.Initializer;
import hudson.init.Terminator;
import hudson.model.AdministrativeMonitor;
import hudson.model.AsyncPeriodicWork;
import hudson.model.Cause;
import hudson.model.Computer;
import hudson.model.Executor;
import hudson.model.Label;
import hudson.model.Node;
import hudson.model.ParameterValue;
import hudson.model.ParametersAction;
import hudson.model.PasswordParameterValue;
import hudson.model.Queue;
import hudson.model.Result;
import hudson.model.RootAction;
import hudson.model.TaskListener;
import hudson.model.User;
import hudson.model.View;
import hudson.model.ViewDescriptor;
import hudson.model.listeners.RunListener;
import hudson.model.queue.CauseOfBlockage;
import hudson.scm.ChangeLogSet;
import hudson.tasks.junit.CaseResult;
import hudson.tasks.junit.SuiteResult;
import hudson.tasks.junit.TestResult;
import hudson.tasks.junit.TestResultAction;
import hudson.util.FormValidation;
import hudson.util.ListBoxModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import jenkins.model.GlobalConfiguration;
import jenkins.model.Jenkins;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.jenkinsci.plugins.workflow.actions.ErrorAction;
import org.jenkinsci.plugins.workflow.actions.LabelAction;
import org.jenkinsci.plugins.workflow.actions.TimingAction;
import org.jenkinsci.plugins.workflow.actions.WarningAction;
import org.jenkinsci.plugins.workflow.cps.nodes.StepEndNode;
import org.jenkinsci.plugins.workflow.cps.nodes.StepStartNode;
import org.jenkinsci.plugins.workflow.flow.FlowExecution;
import org.jenkinsci.plugins.workflow.graph.FlowNode;
import org.jenkinsci.plugins.workflow.job.WorkflowJob;
import org.jenkinsci.plugins.workflow.job.WorkflowRun;
import org.jenkinsci.plugins.workflow.steps.Step;
import org.jenkinsci.plugins.workflow.steps.StepContext;
import org.jenkinsci.plugins.workflow.steps.StepDescriptor;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.StaplerRequest;
import org.kohsuke.stapler.StaplerResponse;
import org.kohsuke.stapler.verb.POST;

public final class ExampleHost {
    private static final String PLUGIN_PACKAGE = "io.jenkins.plugins.buildbutler";

    private final Jenkins jenkins;
    private final HttpServer server;
    private final List<Class<?>> pluginClasses;
    private final List<View> views = new ArrayList<>();
    private final ScheduledExecutorService periodic = Executors.newSingleThreadScheduledExecutor();

    private ExampleHost(File rootDir, int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        jenkins = new Jenkins(rootDir, "http://localhost:" + server.getAddress().getPort() + "/");
        pluginClasses = findPluginClasses();
        // Extensions are built with no-argument constructors, GlobalConfiguration classes first
        // and the rest in scan order (the sort is stable); the @Extension ordinal, by which
        // Jenkins sorts extension lists, is ignored.
        List<Class<?>> extensions = pluginClasses.stream().filter(c -> c.isAnnotationPresent(Extension.class))
                .sorted((a, b) -> Boolean.compare(!GlobalConfiguration.class.isAssignableFrom(a), !GlobalConfiguration.class.isAssignableFrom(b)))
                .collect(Collectors.toList());
        for (Class<?> c : extensions) {
            jenkins.addExtension(c.getDeclaredConstructor().newInstance());
        }
        runAnnotated(Initializer.class);
        for (AsyncPeriodicWork work : jenkins.getExtensionList(AsyncPeriodicWork.class)) {
            long period = work.getRecurrencePeriod();
            // The first run comes one full period after start-up, whereas Jenkins waits
            // getInitialDelay(); all works share one thread.
            periodic.scheduleAtFixedRate(work::doRun, period, period, TimeUnit.MILLISECONDS);
        }
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the host; port 0 takes a free one. */
    public static ExampleHost start(File rootDir, int port) throws Exception {
        return new ExampleHost(rootDir, port);
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : System.getProperty("jenkins.root", "work"));
        int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("jenkins.port", "8080"));
        ExampleHost host = start(root, port);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Jenkins (stand-in) with Build Butler Local at " + host.jenkins.getRootUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        periodic.shutdownNow();
        server.stop(0);
        runAnnotated(Terminator.class);
    }

    // ---- start-up ----

    private static List<Class<?>> findPluginClasses() throws Exception {
        List<Class<?>> classes = new ArrayList<>();
        ClassLoader loader = ExampleHost.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources(PLUGIN_PACKAGE.replace('.', '/')))) {
            // Only directories on the class path are scanned, so plugin classes packed in a jar
            // are not found; Jenkins loads extensions from plugin archives.
            if (!"file".equals(url.getProtocol())) continue;
            Path base = Paths.get(url.toURI());
            try (Stream<Path> files = Files.walk(base)) {
                for (Path p : files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList())) {
                    String rel = base.relativize(p).toString().replace(File.separatorChar, '.');
                    classes.add(Class.forName(PLUGIN_PACKAGE + "." + rel.substring(0, rel.length() - 6), false, loader));
                }
            }
        }
        return classes;
    }

    private void runAnnotated(Class<? extends java.lang.annotation.Annotation> annotation) {
        for (Class<?> c : pluginClasses) {
            for (Method m : c.getDeclaredMethods()) {
                // Each static method with the annotation is called without arguments, in scan
                // order; the milestones of @Initializer and @Terminator are ignored, and one that
                // throws only has its stack trace printed.
                if (m.isAnnotationPresent(annotation) && Modifier.isStatic(m.getModifiers())) {
                    try {
                        m.invoke(null);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    // ---- routes ----

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) params.putAll(parseQuery(body));
        List<String> path = Arrays.stream(exchange.getRequestURI().getPath().split("/"))
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
        StaplerResponse rsp = new StaplerResponse();
        try {
            route(method, path, params, body, rsp);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            rsp.setStatus(500);
            rsp.setContentType("text/plain");
            rsp.getWriter().print(cause);
        }
        byte[] out = rsp.getContent().getBytes(StandardCharsets.UTF_8);
        rsp.getHeaders().forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.getResponseHeaders().add("Content-Type", rsp.getContentType() != null ? rsp.getContentType() : "application/json");
        exchange.sendResponseHeaders(rsp.getStatus(), out.length == 0 ? -1 : out.length);
        if (out.length > 0) exchange.getResponseBody().write(out);
        exchange.close();
    }

    private void route(String method, List<String> path, Map<String, String> params, String body, StaplerResponse rsp)
            throws Exception {
        String first = path.isEmpty() ? "" : path.get(0);
        boolean post = "POST".equals(method);
        if (first.equals("configSubmit") && post) {
            // Each GlobalConfiguration receives the whole JSON body, whereas Jenkins hands each
            // descriptor only the sub-object under its own JSON-safe class name.
            for (GlobalConfiguration c : GlobalConfiguration.all()) c.configure(new StaplerRequest(params, body), JSONObject.fromObject(body));
            json(rsp, 200, Map.of("saved", true));
        } else if (first.equals("descriptorByName") && path.size() == 3) {
            formAction(method, path.get(1), path.get(2), params, rsp);
        } else if (first.equals("job") && path.size() == 3 && path.get(2).equals("build") && post) {
            json(rsp, 200, build(path.get(1), JSONObject.fromObject(body)));
        } else if (first.equals("computers") && post) {
            jenkins.setComputers(computers(JSONArray.fromObject(body)));
            json(rsp, 200, Map.of("computers", jenkins.getComputers().length));
        } else if (first.equals("queue") && post) {
            jenkins.getQueue().setItems(queueItems(JSONArray.fromObject(body)));
            json(rsp, 200, Map.of("items", jenkins.getQueue().getItems().length));
        } else if (first.equals("periodic") && path.size() == 2 && post) {
            AsyncPeriodicWork work = jenkins.getExtensionList(AsyncPeriodicWork.class).stream()
                    .filter(w -> w.name.equals(path.get(1)) || w.getClass().getSimpleName().equals(path.get(1)))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("no periodic work " + path.get(1)));
            work.doRun();
            json(rsp, 200, Map.of("ran", work.name));
        } else if (first.equals("manage")) {
            json(rsp, 200, manage());
        } else if (first.equals("createView") && post) {
            json(rsp, 200, createView(params.get("name"), params.get("mode")));
        } else if (path.size() == 2) {
            rootAction(method, first, path.get(1), params, body, rsp);
        } else {
            json(rsp, 404, Map.of("error", "not found"));
        }
    }

    private void rootAction(String method, String urlName, String name, Map<String, String> params, String body,
                            StaplerResponse rsp) throws Exception {
        for (RootAction action : jenkins.getExtensionList(RootAction.class)) {
            if (!urlName.equals(action.getUrlName())) continue;
            // Only a public do<Name>(StaplerRequest, StaplerResponse) is found; other signatures
            // Stapler accepts make getMethod throw NoSuchMethodException, answered with status
            // 500.
            Method m = action.getClass().getMethod(webMethodName(name), StaplerRequest.class, StaplerResponse.class);
            if (m.isAnnotationPresent(POST.class) && !"POST".equals(method)) {
                json(rsp, 405, Map.of("error", "POST required"));
                return;
            }
            m.invoke(action, new StaplerRequest(params, body), rsp);
            return;
        }
        json(rsp, 404, Map.of("error", "no action " + urlName));
    }

    private void formAction(String httpMethod, String id, String name, Map<String, String> params, StaplerResponse rsp)
            throws Exception {
        GlobalConfiguration config = GlobalConfiguration.all().stream()
                .filter(c -> c.getId().equals(id) || c.getClass().getName().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no descriptor " + id));
        Method m = Arrays.stream(config.getClass().getMethods()).filter(x -> x.getName().equals(webMethodName(name)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no form action " + name));
        if (m.isAnnotationPresent(POST.class) && !"POST".equals(httpMethod)) {
            json(rsp, 405, Map.of("error", "POST required"));
            return;
        }
        Object[] args = new Object[m.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Parameter p = m.getParameters()[i];
            QueryParameter q = p.getAnnotation(QueryParameter.class);
            // Without a value on @QueryParameter the Java parameter name is used, which is the
            // source name only when classes are compiled with -parameters, otherwise arg0, arg1
            // and so on.
            String value = params.get(q != null && !q.value().isEmpty() ? q.value() : p.getName());
            // A missing parameter arrives as an empty string, false or 0, where Stapler passes
            // null for a missing String; parameter types other than String, boolean and int get
            // the raw string, so invoke throws.
            args[i] = convert(value == null ? "" : value, p.getType());
        }
        Object result = m.invoke(config, args);
        if (result instanceof FormValidation) {
            FormValidation v = (FormValidation) result;
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("kind", v.kind.name());
            out.put("message", v.getMessage());
            json(rsp, 200, out);
        } else if (result instanceof ListBoxModel) {
            json(rsp, 200, ((ListBoxModel) result).stream().map(o -> Map.of("name", o.name, "value", o.value)).collect(Collectors.toList()));
        } else {
            json(rsp, 200, Collections.singletonMap("result", result));
        }
    }

    /** A WorkflowRun as its description gives it: result, times, env, parameters, log, tests, stages, change sets. */
    @SuppressWarnings("unchecked")
    public static WorkflowRun newRun(String jobName, JSONObject d) {
        WorkflowRun run = new WorkflowRun(new WorkflowJob(jobName), d.optInt("number", 1));
        long start = d.optLong("startTime", System.currentTimeMillis() - d.optLong("durationMs", 0));
        run.setStartTimeInMillis(start);
        run.setDuration(d.optLong("durationMs", 0));
        run.setResult(Result.fromString(d.optString("result", "SUCCESS")));
        EnvVars env = new EnvVars();
        JSONObject envJson = d.optJSONObject("env");
        if (envJson != null) for (Object k : envJson.keySet()) env.put((String) k, envJson.getString((String) k));
        run.setEnvironment(env);
        JSONObject paramJson = d.optJSONObject("parameters");
        if (paramJson != null) {
            List<ParameterValue> values = new ArrayList<>();
            for (Object k : paramJson.keySet()) {
                Object v = paramJson.get(k);
                values.add(v instanceof JSONObject && ((JSONObject) v).has("password")
                        ? new PasswordParameterValue((String) k, ((JSONObject) v).getString("password"))
                        : new ParameterValue((String) k, v));
            }
            run.addAction(new ParametersAction(values));
        }
        run.getCauses().add(new Cause(d.optString("cause", "Started by user admin")));
        run.setLog(new ArrayList<>(d.optJSONArray("log") == null ? List.of() : (List<String>) d.getJSONArray("log")));
        if (d.has("tests")) run.addAction(new TestResultAction(new TestResult(suites(d.getJSONArray("tests")))));
        if (d.has("stages")) run.setExecution(new FlowExecution(stageNodes(d.getJSONArray("stages"), start)));
        if (d.has("changeSets")) {
            List<ChangeLogSet.Entry> entries = new ArrayList<>();
            for (Object o : d.getJSONArray("changeSets")) {
                JSONObject c = (JSONObject) o;
                entries.add(new ChangeLogSet.Entry(c.optString("commitId"), new User(c.optString("author")),
                        c.optString("message"), c.optLong("timestamp", start), (List<String>) c.optJSONArray("paths")));
            }
            run.getChangeSets().add(new ChangeLogSet<>(entries));
        }
        return run;
    }

    /** Builds the run, runs its steps on its agent and fires every RunListener. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Map<String, Object> build(String jobName, JSONObject d) throws Exception {
        WorkflowRun run = newRun(jobName, d);
        ByteArrayOutputStream stepLog = new ByteArrayOutputStream();
        PrintStream logger = new PrintStream(stepLog, true, StandardCharsets.UTF_8);
        TaskListener listener = () -> logger;
        Computer agent = Arrays.stream(jenkins.getComputers()).filter(c -> c.getName().equals(d.optString("agent")))
                .findFirst().orElse(null);
        if (agent != null && !agent.getExecutors().isEmpty()) agent.getExecutors().set(0, new Executor(run));

        List<RunListener> listeners = jenkins.getExtensionList(RunListener.class);
        // Unlike a real build, getResult() already holds the described result when onStarted
        // fires, and the listeners and steps all run in turn on the request thread.
        for (RunListener l : listeners) l.onStarted(run, listener);
        if (d.has("steps")) {
            File workspace = new File(d.optString("workspace", new File(jenkins.getRootDir(), "workspace/" + jobName).getPath()));
            for (Object o : d.getJSONArray("steps")) runStep((JSONObject) o, run, workspace, listener);
        }
        List<String> log = new ArrayList<>(run.getLog(Integer.MAX_VALUE));
        // Step output is not interleaved as in Jenkins: it follows the described lines, split on
        // newlines, and every empty line is dropped.
        log.addAll(Arrays.asList(stepLog.toString(StandardCharsets.UTF_8).split("\n")));
        log.removeIf(String::isEmpty);
        run.setLog(log);
        if (agent != null && !agent.getExecutors().isEmpty()) agent.getExecutors().set(0, new Executor(null));
        for (RunListener l : listeners) l.onCompleted(run, listener);
        for (RunListener l : listeners) l.onFinalized(run);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("job", jobName);
        out.put("number", run.getNumber());
        out.put("result", run.getResult().toString());
        out.put("log", log);
        return out;
    }

    private void runStep(JSONObject s, WorkflowRun run, File workspace, TaskListener listener) throws Exception {
        StepDescriptor descriptor = jenkins.getExtensionList(StepDescriptor.class).stream()
                .filter(x -> x.getFunctionName().equals(s.getString("name"))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no step " + s.getString("name")));
        Class<?> stepClass = descriptor.getClass().getEnclosingClass();
        JSONObject args = s.optJSONObject("args") == null ? new JSONObject() : s.getJSONObject("args");
        Constructor<?> ctor = Arrays.stream(stepClass.getConstructors())
                .filter(c -> c.isAnnotationPresent(DataBoundConstructor.class)).findFirst().orElseThrow();
        Object[] ctorArgs = Arrays.stream(ctor.getParameters())
                .map(p -> convert(args.optString(p.getName(), ""), p.getType())).toArray();
        Step step = (Step) ctor.newInstance(ctorArgs);
        for (Method m : stepClass.getMethods()) {
            String prop = m.getName().length() > 3 ? Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4) : "";
            if (m.isAnnotationPresent(DataBoundSetter.class) && args.has(prop)) {
                m.invoke(step, convert(args.getString(prop), m.getParameterTypes()[0]));
            }
        }
        Map<Class<?>, Object> context = new HashMap<>();
        context.put(FilePath.class, new FilePath(workspace));
        context.put(TaskListener.class, listener);
        context.put(EnvVars.class, run.getEnvironment(listener));
        // Unlike Pipeline, the execution's start() is called at once on the request thread, with a
        // context holding only the workspace FilePath, the TaskListener and the run's EnvVars.
        step.start(new StepContext(context)).start();
    }

    private static List<SuiteResult> suites(JSONArray tests) {
        List<SuiteResult> suites = new ArrayList<>();
        for (Object o : tests) {
            JSONObject s = (JSONObject) o;
            List<CaseResult> cases = new ArrayList<>();
            for (Object co : s.optJSONArray("cases") == null ? new JSONArray() : s.getJSONArray("cases")) {
                JSONObject c = (JSONObject) co;
                String status = c.optString("status", "PASSED");
                cases.add(new CaseResult(c.optString("className"), c.optString("name"), (float) c.optDouble("duration", 0),
                        status.equals("SKIPPED"), status.equals("FAILED") ? c.optString("errorDetails", "failed") : null,
                        status.equals("FAILED") || status.equals("ERROR") ? c.optString("stackTrace", status) : null));
            }
            suites.add(new SuiteResult(s.optString("name", "default"), (float) s.optDouble("duration", 0), cases));
        }
        return suites;
    }

    /** One body block per stage, in order, with an error or warning node inside failed or unstable ones. */
    private static List<FlowNode> stageNodes(JSONArray stages, long start) {
        // Each stage becomes one body block of three consecutive ids after node 2 (3, 4, 5 for the
        // first, 6, 7, 8 for the second), chained in order with no FlowStartNode or parallel
        // branches.
        FlowNode last = new FlowNode("2", List.of());
        int id = 3;
        long time = start;
        for (Object o : stages) {
            JSONObject s = (JSONObject) o;
            StepStartNode open = new StepStartNode(String.valueOf(id++), List.of(last), true);
            open.addAction(new LabelAction(s.getString("name")));
            open.addAction(new TimingAction(time));
            FlowNode inner = new FlowNode(String.valueOf(id++), List.of(open));
            String status = s.optString("status", "SUCCESS");
            if (status.equals("FAILURE")) inner.addAction(new ErrorAction(new RuntimeException(s.getString("name") + " failed")));
            if (status.equals("UNSTABLE")) inner.addAction(new WarningAction(Result.UNSTABLE));
            time += s.optLong("durationMs", 0);
            last = new StepEndNode(String.valueOf(id++), open, List.of(inner));
            last.addAction(new TimingAction(time));
        }
        return List.of(last);
    }

    private static List<Computer> computers(JSONArray list) {
        List<Computer> computers = new ArrayList<>();
        for (Object o : list) {
            JSONObject c = (JSONObject) o;
            List<Executor> executors = new ArrayList<>();
            for (int i = 0; i < c.optInt("executors", 1); i++) executors.add(new Executor(null));
            Map<Object, Object> props = new HashMap<>();
            props.put("os.name", c.optString("os", "Linux"));
            props.put("os.arch", c.optString("arch", "amd64"));
            computers.add(new Computer(c.optString("name", ""), c.optString("displayName", c.optString("name", "")),
                    new Node(c.optString("labels", "")), c.optBoolean("offline", false), c.optBoolean("connecting", false),
                    executors.size(), executors, props));
        }
        return computers;
    }

    private static List<Queue.Item> queueItems(JSONArray list) {
        List<Queue.Item> items = new ArrayList<>();
        for (Object o : list) {
            JSONObject q = (JSONObject) o;
            String task = q.getString("task");
            Queue.Task t = new Queue.Task() {
                public String getName() { return task; }
                public String getFullDisplayName() { return task; }
            };
            items.add(new Queue.Item(t, System.currentTimeMillis() - q.optLong("waitingMs", 0),
                    q.has("label") ? new Label(q.getString("label")) : null,
                    q.has("why") ? new CauseOfBlockage(q.getString("why")) : null, q.optBoolean("stuck", false)));
        }
        return items;
    }

    private Map<String, Object> manage() {
        List<Map<String, Object>> monitors = new ArrayList<>();
        for (AdministrativeMonitor m : jenkins.getExtensionList(AdministrativeMonitor.class)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", m.getDisplayName());
            entry.put("activated", m.isActivated());
            try {
                entry.put("message", m.getClass().getMethod("getBannerMessage").invoke(m));
            } catch (ReflectiveOperationException e) {
                entry.put("message", null);
            }
            monitors.add(entry);
        }
        List<Map<String, Object>> viewTypes = jenkins.getExtensionList(ViewDescriptor.class).stream()
                .map(v -> Map.<String, Object>of("name", v.getDisplayName(), "type", v.getClass().getEnclosingClass().getName()))
                .collect(Collectors.toList());
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("monitors", monitors);
        out.put("viewTypes", viewTypes);
        out.put("views", views.stream().map(View::getViewName).collect(Collectors.toList()));
        return out;
    }

    private Map<String, Object> createView(String name, String mode) throws Exception {
        ViewDescriptor descriptor = jenkins.getExtensionList(ViewDescriptor.class).stream()
                .filter(v -> v.getDisplayName().equals(mode) || v.getClass().getEnclosingClass().getName().equals(mode))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no view type " + mode));
        View view = (View) descriptor.getClass().getEnclosingClass().getConstructor(String.class).newInstance(name);
        // Views live only in this list, and a second view with the same name is added beside the
        // first, whereas Jenkins refuses a duplicate view name.
        views.add(view);
        return Map.of("name", view.getViewName(), "type", descriptor.getDisplayName());
    }

    // ---- helpers ----

    private static String webMethodName(String name) {
        return "do" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static Object convert(String value, Class<?> type) {
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(value);
        if (type == int.class || type == Integer.class) return value.isEmpty() ? 0 : Integer.parseInt(value);
        return value;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null) return params;
        // A repeated key keeps only its last value, where a servlet request keeps every value; a
        // key with no '=' maps to an empty string.
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void json(StaplerResponse rsp, int status, Object value) {
        rsp.setStatus(status);
        rsp.setContentType("application/json");
        rsp.getWriter().print(value instanceof List ? JSONArray.fromObject(value) : JSONObject.fromObject(value));
    }
}

/*
 * Connects this process to a server as a long-lived runner. The constructor locks the state
 * directory, loads or creates the runner ID and secret in config.json, and wraps each tool in a
 * ToolJournal that saves every call's arguments and result. serve registers the runner and polls
 * in a loop, relaying cancellations and workspace listing requests and handing at most one job at
 * a time to a single worker thread. recover instead resumes one session whose tool calls are
 * pending. Both paths run through converse and then complete, and the state lock is released only
 * once closing finds nothing running.
 */
package io.github.solnetro.jagentharness.client;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.solnetro.jagentharness.core.agent.StopRegistration;
import io.github.solnetro.jagentharness.core.agent.StopRequestedException;
import io.github.solnetro.jagentharness.core.agent.StopSignal;
import io.github.solnetro.jagentharness.core.tool.ToolDefinition;
import io.github.solnetro.jagentharness.core.tool.ToolExecutionResult;
import io.github.solnetro.jagentharness.protocol.ChatMessage;
import io.github.solnetro.jagentharness.protocol.ChatRequest;
import io.github.solnetro.jagentharness.protocol.ChatResponse;
import io.github.solnetro.jagentharness.protocol.RunnerInfo;
import io.github.solnetro.jagentharness.protocol.RunnerJob;
import io.github.solnetro.jagentharness.protocol.RunnerPoll;
import io.github.solnetro.jagentharness.protocol.StreamEvent;
import io.github.solnetro.jagentharness.protocol.ToolDescriptor;
import io.github.solnetro.jagentharness.protocol.ToolInvocation;
import io.github.solnetro.jagentharness.protocol.WorkspaceListing;
import io.github.solnetro.jagentharness.protocol.WorkspaceRequest;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** Receives jobs from a server under a locally stored runner identity and executes them with local tools. */
public final class AgentRunner implements AutoCloseable {
    /**
     * The state directory holds config.json and the jobs and results folders, and build locks it
     * for the runner's lifetime.
     */
    public static Builder builder(String server, Path stateDirectory) { return new Builder(server, stateDirectory); }

    /**
     * home is absolute and normalized so every jobs and results path resolves against one fixed
     * location; http is built with the runner ID and secret as headers.
     */
    private final Path home; private final RunnerFiles.Lease lease; private final HttpAgentTransport http;
    private final RunnerInfo info = new RunnerInfo(); private final List<ToolDefinition> tools = new ArrayList<>();
    private final Object toolContext; private final RunnerWorkspaces workspaces; private final Consumer<StreamEvent> events;
    private final Consumer<String> status;
    /**
     * closing stops the whole runner, while active holds the job currently being run with its own
     * Signal, so cancelling one job leaves the poll loop running.
     */
    private final Signal closing = new Signal(); private final AtomicReference<Active> active = new AtomicReference<>();
    /**
     * A single worker thread keeps job execution off the polling thread, so polls continue while a
     * job runs.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * running and released are only read and written inside synchronized methods; receiver and
     * executor are volatile because close reads them from another thread to interrupt them.
     */
    private boolean running, released; private volatile Thread receiver, executor;

    private AgentRunner(Builder b) throws IOException {
        // Assigned first because serverUrl may already report a plain-HTTP warning through it.
        status = b.status;
        String server = serverUrl(b.server);
        if (b.tools.isEmpty()) throw new IllegalArgumentException("Register at least one tool");
        new AgentClient(new HttpAgentTransport(server, b.token), b.tools);
        home = b.home.toAbsolutePath().normalize(); toolContext = b.toolContext; workspaces = b.workspaces; events = b.events;
        // The lock is taken before config.json is read or written, and any failure later in the
        // constructor closes it again so the directory is not left locked.
        lease = RunnerFiles.lock(home);
        try {
            // identity rejects a state directory created for a different server, so one directory
            // keeps one runner ID for one server.
            Map<String, Object> config = identity(home, server);
            info.runnerId = (String) config.get("runnerId"); info.name = b.name;
            // Tells the server whether workspace browsing and resolution are available on this
            // runner.
            info.workspaces = workspaces != null;
            info.instructions = b.instructions; info.toolDiagnostics.putAll(b.toolDiagnostics);
            http = new HttpAgentTransport(server, b.token)
                .header("X-Runner-Id", info.runnerId).header("X-Runner-Secret", (String) config.get("secret"));
            ToolJournal journal = new ToolJournal(home.resolve("results"));
            // The server receives the plain descriptor, while jobs run the journaled wrapper that
            // records and replays each tool call.
            for (ToolDefinition tool : b.tools) { info.tools.add(tool.descriptor()); tools.add(journal.wrap(tool)); }
            // config.json is written only after the tools are set up, so a failed build on a new
            // directory saves no identity.
            RunnerFiles.save(home.resolve("config.json"), config);
        } catch (IOException | RuntimeException e) { lease.close(); throw e; }
    }

    public String runnerId() { return info.runnerId; }
    /**
     * Collects settings for build; tools and toolDiagnostics accumulate across calls instead of
     * replacing earlier values, and at least one tool must be added before build.
     */
    public static final class Builder {
        private final String server;private final Path home;private String token="";private String name="Java runner";
        private RunnerWorkspaces workspaces;private String instructions="";private final List<ToolDefinition> tools=new ArrayList<>();
        private final Map<String,String> toolDiagnostics=new LinkedHashMap<>();
        private Object toolContext;private Consumer<StreamEvent>events;private Consumer<String>status;
        private Builder(String server,Path home){this.server=server;this.home=Objects.requireNonNull(home);}
        public Builder token(String token){this.token=token;return this;} public Builder name(String name){this.name=Objects.requireNonNull(name);return this;}
        public Builder workspaces(RunnerWorkspaces workspaces){this.workspaces=Objects.requireNonNull(workspaces);return this;}
        public Builder instructions(String instructions){this.instructions=Objects.requireNonNull(instructions);return this;}
        public Builder tools(Collection<? extends ToolDefinition>tools){this.tools.addAll(tools);return this;}
        public Builder toolContext(Object context){this.toolContext=context;return this;}
        public Builder toolDiagnostics(Map<String,String>diagnostics){this.toolDiagnostics.putAll(diagnostics);return this;}
        public Builder onEvent(Consumer<StreamEvent>events){this.events=events;return this;}
        public Builder onStatus(Consumer<String>status){this.status=status;return this;}
        public AgentRunner build() throws IOException{return new AgentRunner(this);}
    }

    /** Blocks, reconnects after connection failures, and runs one job at a time. Interrupts or close stops it. */
    public void serve() throws Exception {
        // begin throws if the runner is closed, already serving or recovering, or still holds an
        // active job.
        begin();
        try {
            // Registers this runner with its tools, instructions and workspace support before the
            // first poll.
            http.management("POST", "/api/v1/runners", info, closing);
            report("Runner " + info.name + " online: " + info.runnerId); int failures = 0;
            while (!closing.isAborted()) {
                try {
                    Active current = active.get();
                    // The poll carries the active run ID, if any, so the server knows which run is
                    // in progress; a successful poll resets the failure count used for backoff.
                    RunnerPoll poll = RunnerFiles.JSON.treeToValue(http.management("GET", "/api/v1/runners/" + info.runnerId
                        + "/poll" + (current == null ? "" : "?activeRun=" + current.job.request.runId), null, closing), RunnerPoll.class);
                    failures = 0;
                    // A cancelled active run is stopped through its own signal while the job keeps
                    // running on the worker until it reacts, and the loop pauses 200 ms before
                    // continuing.
                    if (current != null && poll.cancelledRuns.contains(current.job.request.runId)) { current.signal.stop(); Thread.sleep(200); }
                    if (poll.workspaceRequest != null) browse(poll.workspaceRequest);
                    // A job is started only when none is active; a job offered while another runs
                    // is not started in this iteration.
                    if (!closing.isAborted() && poll.job != null && active.get() == null) {
                        Active run = new Active(poll.job); active.set(run);
                        // The worker records its thread for close to interrupt, starts a job
                        // stopped if closing already began, and always clears active and tries to
                        // release the lock; a failure from execute is only reported because
                        // jobs/<runId>.json already holds the response and is re-sent if the job
                        // is received again.
                        try { worker.submit(() -> { executor = Thread.currentThread(); try {
                            if (closing.isAborted()) run.signal.stop(); execute(run);
                        } catch (Exception e) { report("Result delivery pending: " + e.getMessage());
                        } finally { executor = null; active.compareAndSet(run, null); releaseIfClosed(); } });
                        } catch (RejectedExecutionException e) {
                            // The worker rejects tasks once close has shut it down; that case is
                            // dropped quietly, while any other rejection propagates.
                            active.compareAndSet(run, null); if (!closing.isAborted()) throw e;
                        }
                    }
                } catch (IOException e) {
                    // An I/O error arriving after close began ends serve normally.
                    if (closing.isAborted()) return;
                    // Authentication errors (401 or 403) are not retried and end serve.
                    if (e instanceof AgentHttpException &&
                        (((AgentHttpException)e).status == 401 || ((AgentHttpException)e).status == 403)) throw e;
                    report("Connection interrupted; reconnecting (" + (++failures) + ")");
                    // Backoff doubles from 500 ms: failures 1, 2 and 3 wait 1000, 2000 and 4000
                    // ms, and failure 4 onward waits 8000 ms.
                    Thread.sleep(Math.min(10_000, 500L << Math.min(failures, 4)));
                }
            }
        } catch (InterruptedException e) { if (!closing.isAborted()) { Thread.currentThread().interrupt(); throw e; } }
        catch (StopRequestedException e) { if (!closing.isAborted()) throw e; }
        finally { end(); }
    }

    /** Continues a session waiting on tool calls, answering them with the locally saved tool results. */
    public ChatResponse recover(String session) throws Exception {
        if (session == null) throw new IllegalArgumentException("Session is required");
        // recover goes through begin like serve, so it cannot overlap with serving or another
        // recovery on the same runner.
        begin();
        try {
            ChatResponse pending = http.state(session);
            // Only a session waiting on tool results can be recovered.
            if (!"REQUIRES_ACTION".equals(pending.status))
                throw new IllegalArgumentException("Session has no pending tools");
            RunnerJob saved = RunnerFiles.JSON.treeToValue(http.management(
                "GET", "/api/v1/runners/runs/" + pending.runId, null), RunnerJob.class);
            // The saved job must target this runner ID and list tools identical to the ones
            // registered now, so the journaled results match the tools that produced them.
            validate(saved);
            ChatRequest request = new ChatRequest();
            request.stream = true;
            request.clientTools = saved.request.clientTools;
            request.clientInstructions = saved.request.clientInstructions;
            request.sessionId = session; request.runId = pending.runId;
            ToolJournal journal = new ToolJournal(home.resolve("results"));
            // Each pending call is answered from the journal; a call with no saved record gets an
            // unknown-outcome result asking the model to inspect actual effects rather than
            // re-running the tool.
            for (ToolInvocation call : pending.toolCalls) {
                ToolExecutionResult result = journal.read(session, call.toolCallId);
                request.messages.add(ChatMessage.tool(call.toolCallId, result.status, result.content));
            }
            // The server is told of the recovery before the continuation request is sent.
            http.management("POST",
                "/api/v1/runners/" + info.runnerId + "/runs/" + pending.runId + "/recover",
                Collections.<String, Object>emptyMap());
            // Setting active lets close stop this recovery through the run's signal; if closing
            // already began, the run starts stopped.
            Active run = new Active(saved); active.set(run);
            if (closing.isAborted()) run.signal.stop();
            ChatResponse response = converse(run, request);
            complete(response);
            return response;
        } finally { active.set(null); end(); }
    }

    /**
     * The run ID becomes a file name under jobs, so it is limited to 1 to 64 letters, digits,
     * underscores or hyphens; run_42 passes, while ../x fails on the dots and slash.
     */
    private void validateTarget(RunnerJob job) {
        if (job.request == null || job.request.runId == null || !job.request.runId.matches("[A-Za-z0-9_-]{1,64}"))
            throw new IllegalArgumentException("Invalid run ID");
        if (!info.runnerId.equals(job.runnerId))
            throw new IllegalArgumentException("Use the original runner identity");
    }

    /**
     * Each requested tool must serialize to exactly the same JSON as the registered descriptor of
     * that name; an unregistered name compares against null and fails, while registered tools the
     * job does not request are allowed.
     */
    private void validate(RunnerJob job) {
        validateTarget(job); Map<String, JsonNode> available = new HashMap<>();
        for (ToolDescriptor tool : info.tools) available.put(tool.name, RunnerFiles.JSON.valueToTree(tool));
        for (ToolDescriptor tool : job.request.clientTools)
            if (!RunnerFiles.JSON.valueToTree(tool).equals(available.get(tool.name)))
                throw new IllegalArgumentException("Use the original tools and execution permissions");
    }

    private void execute(Active run) throws Exception {
        RunnerJob job = run.job;
        validateTarget(job);
        // jobs/<runId>.json tracks progress: a file with only started means the job was begun
        // earlier, and a file with status is the final response.
        Path file = home.resolve("jobs").resolve(job.request.runId + ".json");
        ChatResponse response;
        if (Files.exists(file)) {
            JsonNode previous = RunnerFiles.JSON.readTree(file.toFile());
            // A saved response is re-sent as is; a bare marker means the runner stopped mid-job,
            // so the job is reported INTERRUPTED instead of being run again.
            response = previous.has("status") ? RunnerFiles.JSON.treeToValue(previous, ChatResponse.class) :
                interrupted(job, "Runner restarted after accepting this job. Inspect session history and saved tool results; the prompt was not replayed.");
        } else {
            // The marker is written before any tool can run, so a crash during the conversation is
            // detected on the next delivery instead of replaying the prompt.
            RunnerFiles.save(file, Collections.<String,Object>singletonMap("started", true));
            // A job the server already cancelled starts with its signal stopped.
            if (job.cancelled) run.signal.stop();
            response = converse(run, job.request);
        }
        complete(response);
    }

    /**
     * Every failure, including a stop, becomes a response instead of an exception so complete
     * always has something to save and send: a stopped signal yields CANCELLED, anything else
     * INTERRUPTED with the exception text.
     */
    private ChatResponse converse(Active run, ChatRequest request) {
        try {
            // Tools are checked again here because both execute and recover reach this method; the
            // workspace comes from the job's own workspace field.
            validate(run.job); Path workspace = workspaces == null ? null : workspaces.resolve(run.job.workspace);
            // Only the registered wrappers whose names the request lists are handed to the client,
            // so each job uses just the local tools it asked for.
            Set<String> enabled = new HashSet<>(); for (ToolDescriptor descriptor : request.clientTools) enabled.add(descriptor.name);
            List<ToolDefinition> selected = new ArrayList<>();
            for (ToolDefinition tool : tools) if (enabled.contains(tool.getName())) selected.add(tool);
            return new AgentClient(http, selected).run(request, new ClientRunOptions().toolContext(toolContext).workspace(workspace)
                .stopSignal(run.signal).onEvent(event -> {
                // A failing event listener is reported but does not stop the run.
                if (events != null) try { events.accept(event); } catch (RuntimeException e) { report("Event listener failed: " + e.getMessage()); }
                // Events whose ID starts with client_ are forwarded to the server as progress, and
                // a delivery failure is only reported.
                if (event.eventId != null && event.eventId.startsWith("client_")) try {
                    http.management("POST", "/api/v1/runners/" + info.runnerId + "/events", event);
                } catch (IOException e) { report("Local progress event could not be delivered"); }
            }));
        } catch (Exception e) {
            ChatResponse response = interrupted(run.job, e.toString()); if (run.signal.isAborted()) response.status = "CANCELLED";
            return response;
        }
    }

    private void browse(WorkspaceRequest request) throws IOException {
        WorkspaceListing result;
        try {
            if (workspaces == null) throw new IllegalArgumentException("This runner does not use workspaces");
            result = workspaces.browse(request.path);
        } catch (Exception e) {
            // Any error, including a runner without workspaces, is sent back as a listing whose
            // error is the message or, when there is none, the exception's class name, so each
            // request gets an answer carrying its request ID.
            result = new WorkspaceListing(); result.error = Objects.toString(e.getMessage(), e.getClass().getSimpleName());
        }
        result.requestId = request.requestId;
        http.management("POST", "/api/v1/runners/" + info.runnerId + "/workspaces/result", result, closing);
    }

    private void complete(ChatResponse response) throws IOException {
        // Saving before posting means a failed post still leaves the final response on disk for
        // execute to re-send when the job arrives again.
        RunnerFiles.save(home.resolve("jobs").resolve(response.runId + ".json"), response);
        http.management("POST", "/api/v1/runners/" + info.runnerId + "/complete", response);
        report(response.runId + " " + response.status);
    }

    private static ChatResponse interrupted(RunnerJob job, String reason) {
        ChatResponse response = new ChatResponse(); response.sessionId = job.request.sessionId; response.runId = job.request.runId;
        response.status = "INTERRUPTED"; response.answer = reason; return response;
    }

    /**
     * Only one of serve or recover may run at a time; receiver is recorded so close can interrupt
     * that thread.
     */
    private synchronized void begin() {
        if (closing.isAborted() || running || active.get() != null) throw new IllegalStateException("Runner is closed or already running");
        running = true; receiver = Thread.currentThread();
    }
    private synchronized void end() {
        // Stops any run still marked active, such as recover's, then releases the lock if close
        // was already called.
        running = false; receiver = null; Active run = active.get(); if (run != null) run.signal.stop(); releaseIfClosed();
    }
    /** Stops the active job, interrupts the receiving and executing threads, and releases the state once idle. */
    @Override
    public void close() {
        // Signals are stopped before threads are interrupted, a thread calling close is not
        // interrupted by itself, and the lock is released here only if nothing is running;
        // otherwise end or the worker releases it later.
        closing.stop(); Active run = active.get(); if (run != null) run.signal.stop();
        Thread receiving = receiver; if (receiving != null && receiving != Thread.currentThread()) receiving.interrupt();
        Thread executing = executor; if (executing != null && executing != Thread.currentThread()) executing.interrupt();
        worker.shutdown(); releaseIfClosed();
    }
    private synchronized void releaseIfClosed() {
        // released makes the lease close at most once, whichever of close, end or the worker gets
        // here last with nothing running.
        if (closing.isAborted() && !running && active.get() == null && !released) {
            released = true; try { lease.close(); } catch (IOException e) { report("Could not release runner state: " + e.getMessage()); }
        }
    }
    /**
     * Status listener exceptions are swallowed so reporting cannot break serving.
     */
    private void report(String message) { if (status != null) try { status.accept(message); } catch (RuntimeException ignored) {} }

    private static Map<String, Object> identity(Path home, String server) throws IOException {
        Path file = home.resolve("config.json"); if (Files.exists(file)) {
            @SuppressWarnings("unchecked") Map<String, Object> config = RunnerFiles.JSON.readValue(file.toFile(), Map.class);
            // An existing config.json is reused only for the same normalized server URL.
            if (!server.equals(config.get("server")))
                throw new IllegalArgumentException("Use another state directory to connect to a different server");
            return config;
        }
        Map<String, Object> config = new LinkedHashMap<>();
        // A new identity is runner_ plus 32 hex digits and a secret of two concatenated random
        // UUIDs; the constructor saves it.
        config.put("runnerId", "runner_" + UUID.randomUUID().toString().replace("-", ""));
        config.put("secret", UUID.randomUUID().toString() + UUID.randomUUID());
        config.put("server", server); return config;
    }

    private String serverUrl(String server) throws IOException {
        String normalized = Objects.requireNonNull(server).replaceAll("/$", ""); URL url = new URL(normalized);
        if (url.getUserInfo() != null || url.getQuery() != null || url.getRef() != null ||
            !("".equals(url.getPath()) || "/".equals(url.getPath())) ||
            !Arrays.asList("http", "https").contains(url.getProtocol()))
            throw new IllegalArgumentException("Use a plain http(s) server origin");
        if ("http".equals(url.getProtocol()) && !Arrays.asList("localhost", "127.0.0.1", "[::1]").contains(url.getHost()))
            report("Plain HTTP to a non-loopback server; the token and job traffic are sent unencrypted");
        return normalized;
    }
    /**
     * Pairs a job with its own stop signal, separate from closing.
     */
    private static final class Active { final RunnerJob job; final Signal signal = new Signal(); Active(RunnerJob job) { this.job = job; } }

    /** Stop signal whose listeners run once on stop; listeners added after stopping run immediately. */
    static final class Signal implements StopSignal {
        private boolean stopped; private final List<Runnable> listeners = new ArrayList<>();
        public synchronized boolean isAborted() { return stopped; }
        public void throwIfAborted() { if (isAborted()) throw new StopRequestedException(); }
        public StopRegistration onStop(Runnable action) {
            // The stopped check and registration share the lock, so a listener is either stored
            // and later run by stop or run here at once, never both.
            synchronized (this) { if (!stopped) { listeners.add(action); return () -> remove(action); } }
            action.run(); return () -> {};
        }
        private synchronized void remove(Runnable action) { listeners.remove(action); }
        void stop() {
            List<Runnable> pending;
            // Listeners are copied and run outside the lock so they may call back into the signal;
            // a second stop returns at once, and listener exceptions are ignored so every listener
            // runs.
            synchronized (this) { if (stopped) return; stopped = true; pending = new ArrayList<>(listeners); listeners.clear(); }
            for (Runnable action : pending) try { action.run(); } catch (RuntimeException ignored) {}
        }
    }
}

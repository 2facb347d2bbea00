/*
 * Runs AgentRunner and AgentClient against an AgentServerStub created for each test, with one
 * "probe" tool whose behavior each test supplies. The operator transport queues, cancels, browses
 * and inspects runs through management calls, and until polls, because runners serve on their own
 * threads. Crash tests make the probe throw an Error on a chosen call, close that runner, and then
 * build a new one on the same state folder to check what restart and recover report.
 */
package io.github.solnetro.jagentharness.client;

import static org.junit.jupiter.api.Assertions.*;

import agentserver.AgentServerStub;
import com.fasterxml.jackson.databind.JsonNode;
import io.github.solnetro.jagentharness.core.tool.ToolContext;
import io.github.solnetro.jagentharness.core.tool.ToolDefinition;
import io.github.solnetro.jagentharness.core.tool.ToolExecutionResult;
import io.github.solnetro.jagentharness.protocol.ChatMessage;
import io.github.solnetro.jagentharness.protocol.ChatRequest;
import io.github.solnetro.jagentharness.protocol.ChatResponse;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentRunnerTest {
    /**
     * Both the workspace and the runners' state folders sit under this per-test folder.
     */
    @TempDir Path dir;
    /**
     * serving keeps every serve thread so close can join them.
     */
    AgentServerStub server; HttpAgentTransport operator; final List<Thread> serving = new ArrayList<>();

    /**
     * Lets a lambda throw checked exceptions, which Probe.execute passes on.
     */
    interface Body { ToolExecutionResult run(ToolContext context, JsonNode arguments) throws Exception; }
    /** The test's own tool: records each call, then does what the test says. */
    static final class Probe implements ToolDefinition {
        /**
         * A copy-on-write list, since execute runs on the runner's threads while the test thread
         * reads calls.
         */
        final List<ToolContext> calls = new CopyOnWriteArrayList<>(); final Body body;
        Probe(Body body) { this.body = body; }
        public String getName() { return "probe"; }
        public String getDescription() { return "Test tool"; }
        public JsonNode getParametersSchema() { return RunnerFiles.JSON.createObjectNode().put("type", "object"); }
        /**
         * The context is recorded before the body runs, so a call counts even when the body
         * throws.
         */
        public ToolExecutionResult execute(ToolContext context, JsonNode arguments) throws Exception { calls.add(context); return body.run(context, arguments); }
    }

    @BeforeEach void start() throws IOException { server = new AgentServerStub(0, null); operator = new HttpAgentTransport(server.address(), ""); }
    @AfterEach void stop() { server.stop(); }

    AgentRunner.Builder builder(String folder, Probe probe) {
        // Each runner gets "context" as tool context and the probe as its only tool; runners built
        // with the same folder name share one state folder and its lock.
        return AgentRunner.builder(server.address(), dir.resolve(folder)).workspaces(new LocalWorkspaces()).toolContext("context").tools(Collections.singletonList(probe));
    }
    AgentRunner serve(AgentRunner runner) {
        // Exceptions from serve are swallowed here; wrongTokenStopsServing calls serve directly to
        // see its exception.
        Thread thread = new Thread(() -> { try { runner.serve(); } catch (Exception ignored) {} }); thread.start(); serving.add(thread); return runner;
    }
    /**
     * Joins every serve thread of the test, up to 10 s each.
     */
    void close(AgentRunner runner) throws InterruptedException { runner.close(); for (Thread thread : serving) thread.join(10_000); }
    static <T> T until(Callable<T> check) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; ; Thread.sleep(50)) {
            // A check that throws or returns null is tried again every 50 ms; after 15 s the last
            // exception is rethrown, or an AssertionError is thrown when the check only returned
            // null.
            try { T value = check.call(); if (value != null) return value; } catch (Exception e) { if (System.currentTimeMillis() > end) throw e; }
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
        }
    }
    JsonNode queue(AgentRunner runner, String prompt) throws Exception {
        // The workspace is the test folder, so the probe's workspace can be compared with dir.
        Map<String, String> body = new HashMap<>(); body.put("runnerId", runner.runnerId()); body.put("prompt", prompt); body.put("workspace", dir.toString());
        return until(() -> operator.management("POST", "/api/v1/runs", body));
    }
    JsonNode finished(JsonNode queued) throws Exception {
        return until(() -> { JsonNode run = operator.management("GET", "/api/v1/runs/" + queued.get("runId").asText(), null);
            // QUEUED and RUNNING mean not finished yet, so until keeps polling; any other status
            // returns the run.
            return run.get("status").asText().matches("QUEUED|RUNNING") ? null : run; });
    }
    /** Queues the prompt to a runner whose tool dies on its crashing call, and returns the job left unfinished. */
    JsonNode crashed(String prompt, int crashingCall) throws Exception {
        // A call without "n" counts as 1, so the prompt "probe" dies on its first call.
        Probe probe = new Probe((context, arguments) -> { if (arguments.path("n").asInt(1) == crashingCall) throw new Error("crash"); return ToolExecutionResult.success("done"); });
        AgentRunner runner = serve(builder("state", probe).build());
        JsonNode queued = queue(runner, prompt);
        // Waits until the probe has been called crashingCall times, then closes the runner with
        // the run still unfinished.
        until(() -> probe.calls.size() == crashingCall ? true : null); close(runner);
        return queued;
    }

    @Test void servesJobWithLocalTools() throws Exception {
        Probe probe = new Probe((context, arguments) -> ToolExecutionResult.success("n=" + arguments.get("n")));
        AgentRunner runner = serve(builder("state", probe).build());
        // One probe call per prompt line; the expected answer below lists each call's result in
        // order.
        JsonNode run = finished(queue(runner, "probe {\"n\":1}\nprobe {\"n\":2}"));
        assertEquals("COMPLETED", run.get("status").asText());
        assertEquals("probe SUCCEEDED: n=1\nprobe SUCCEEDED: n=2", run.get("answer").asText());
        // The workspace is compared with the real path of the test folder, and the tool context
        // with the string given to the builder.
        assertEquals(dir.toRealPath(), probe.calls.get(0).getWorkspace()); assertEquals("context", probe.calls.get(1).getToolContext());
        // Two calls with a tool_started and a tool_finished event each make four events, all from
        // the client side.
        assertEquals(4, run.get("events").size());
        for (JsonNode event : run.get("events")) assertTrue(event.get("eventId").asText().startsWith("client_"));
        close(runner);
    }

    @Test void cancelStopsRunningJob() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        // The tool waits for the stop signal and returns whether it came within 10 s.
        Probe probe = new Probe((context, arguments) -> { CountDownLatch stopped = new CountDownLatch(1); context.getStopSignal().onStop(stopped::countDown);
            started.countDown(); return ToolExecutionResult.success(stopped.await(10, TimeUnit.SECONDS)); });
        AgentRunner runner = serve(builder("state", probe).build());
        JsonNode queued = queue(runner, "probe");
        // Waiting for the tool to start makes the cancel hit a job that is running.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        operator.management("POST", "/api/v1/runs/" + queued.get("runId").asText() + "/cancel", null);
        assertEquals("CANCELLED", finished(queued).get("status").asText());
        close(runner);
    }

    @Test void browsesWorkspacesOrAnswersError() throws Exception {
        Files.createDirectories(dir.resolve("project"));
        AgentRunner local = serve(builder("local", new Probe(null)).build());
        // The bare runner has no workspaces set; neither probe runs, since no job is queued.
        AgentRunner bare = serve(AgentRunner.builder(server.address(), dir.resolve("bare")).tools(Collections.singletonList(new Probe(null))).build());
        Map<String, String> body = Collections.singletonMap("path", dir.toString());
        JsonNode listing = until(() -> operator.management("POST", "/api/v1/runners/" + local.runnerId() + "/browse", body));
        // The listing holds the project folder by its real path.
        assertTrue(listing.get("directories").toString().contains(dir.toRealPath().resolve("project").toString()));
        listing = until(() -> operator.management("POST", "/api/v1/runners/" + bare.runnerId() + "/browse", body));
        assertEquals("This runner does not use workspaces", listing.get("error").asText());
        bare.close(); close(local);
    }

    @Test void restartReportsAcceptedJobInterrupted() throws Exception {
        // The runner dies on the first call; a new runner then starts on the same state folder.
        JsonNode queued = crashed("probe", 1);
        Probe probe = new Probe((context, arguments) -> ToolExecutionResult.success("again"));
        AgentRunner runner = serve(until(() -> builder("state", probe).build()));
        JsonNode run = finished(queued);
        // The accepted job is reported INTERRUPTED and its tool is not run again.
        assertEquals("INTERRUPTED", run.get("status").asText()); assertTrue(probe.calls.isEmpty());
        close(runner);
    }

    @Test void recoverAnswersPendingCallsFromJournal() throws Exception {
        // The first call succeeds with "done" and the runner dies on the second.
        JsonNode queued = crashed("probe {\"n\":1}\nprobe {\"n\":2}", 2);
        Probe probe = new Probe((context, arguments) -> ToolExecutionResult.success("again"));
        AgentRunner runner = until(() -> builder("state", probe).build());
        // recover is called on a runner that is not serving, and it finishes the session without
        // calling the probe.
        ChatResponse response = runner.recover(queued.get("sessionId").asText());
        assertEquals("COMPLETED", response.status); assertTrue(probe.calls.isEmpty());
        // The first result comes back as recorded, and the call the crash cut off is answered
        // UNKNOWN.
        assertEquals("probe SUCCEEDED: done\nprobe UNKNOWN: Execution was interrupted; the outcome is unknown", response.answer);
        // The server's view of the run is completed as well.
        assertEquals("COMPLETED", finished(queued).get("status").asText());
        runner.close();
    }

    @Test void wrongTokenStopsServing() throws Exception {
        // The stub is replaced with one that expects the token "token".
        server.stop(); server = new AgentServerStub(0, "token");
        AgentRunner runner = builder("state", new Probe(null)).token("wrong").build();
        // serve fails with an AgentHttpException whose status is 401 instead of looping.
        assertEquals(401, assertThrows(AgentHttpException.class, runner::serve).status);
        runner.close();
    }

    @Test void builderRefusesBadSetups() throws Exception {
        Probe probe = new Probe(null);
        // Refused setups: a server address with a path, no tools, tools given a second time, and
        // an unreachable server; a second runner on a locked state folder gets an IOException
        // until the first is closed.
        assertThrows(IllegalArgumentException.class, () -> AgentRunner.builder(server.address() + "/api", dir).tools(Collections.singletonList(probe)).build());
        assertThrows(IllegalArgumentException.class, () -> AgentRunner.builder(server.address(), dir).build());
        assertThrows(IllegalArgumentException.class, () -> builder("state", probe).tools(Collections.singletonList(probe)).build());
        AgentRunner first = builder("state", probe).build();
        assertThrows(IOException.class, () -> builder("state", probe).build());
        first.close(); builder("state", probe).build().close();
        assertThrows(IllegalArgumentException.class, () -> AgentRunner.builder("http://localhost:1", dir.resolve("state")).tools(Collections.singletonList(probe)).build());
    }

    @Test void chatsDirectlyWithLocalTools() throws Exception {
        Probe probe = new Probe((context, arguments) -> ToolExecutionResult.success(arguments.get("text").asText()));
        ChatRequest request = new ChatRequest(); request.stream = true;
        ChatMessage prompt = new ChatMessage(); prompt.role = "user"; prompt.content = "probe {\"text\":\"hello\"}"; request.messages.add(prompt);
        List<String> events = new CopyOnWriteArrayList<>();
        // The client talks to the stub directly, with no runner in between.
        ChatResponse response = new AgentClient(new HttpAgentTransport(server.address(), ""), Arrays.asList(probe))
            .run(request, new ClientRunOptions().onEvent(event -> events.add(event.type)));
        assertEquals("probe SUCCEEDED: hello", response.answer);
        // The first round's stream events (tool_call, response) come before the client's own tool
        // events, and the second round's stream (text, response) comes after them.
        assertEquals(Arrays.asList("tool_call", "response", "tool_started", "tool_finished", "text", "response"), events);
    }
}

package agentserver;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the agent server, which is outside code and not part of this project. It keeps
 * everything in memory and does what ../shared/protocol.md lays out: the runner calls, a stand-in
 * model that turns prompt lines into tool calls, and operator calls in place of the server's screens.
 */
public final class AgentServerStub {
    public static void main(String[] args) throws IOException {
        AgentServerStub stub = new AgentServerStub(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("Agent server stand-in listening at " + stub.address());
    }

    private static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final Pattern RUNNER = Pattern.compile("/api/v1/runners/([^/]+)/(poll|workspaces/result|events|complete|browse|runs/([^/]+)/recover)");
    private final String token; private final HttpServer server; private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Map<String, Runner> runners = new HashMap<>(); private final Map<String, Run> runs = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>(); private final Map<String, WorkspaceListing> listings = new HashMap<>();
    private String lastRunner;

    private static final class Runner { String secret; RunnerInfo info; String handedOut; WorkspaceRequest browse; final Deque<String> queue = new ArrayDeque<>(); }
    private static final class Run { RunnerJob job; String status = "QUEUED", answer; boolean cancelled; final List<StreamEvent> events = new ArrayList<>(); }
    private static final class Session { ChatResponse last = new ChatResponse(); final Map<String, ToolInvocation> pending = new LinkedHashMap<>(); }
    private static final class Failure extends RuntimeException { final int status; Failure(int status, String message) { super(message); this.status = status; } }

    public AgentServerStub(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle); server.setExecutor(threads); server.start();
    }

    public String address() { return "http://localhost:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); threads.shutdownNow(); }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200; byte[] body; String type = "application/json";
        try {
            if (token != null && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) throw new Failure(401, "Invalid token");
            Object answer = route(exchange);
            if (answer instanceof String) type = "text/event-stream";
            // Written under the lock that guards every change, so no list changes while it is written.
            synchronized (this) { body = answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(answer); }
        } catch (Failure e) { status = e.status; body = e.getMessage().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) { status = e instanceof InterruptedException ? 503 : 400; body = String.valueOf(e).getBytes(StandardCharsets.UTF_8); }
        exchange.getResponseHeaders().set("Content-Type", type); exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    private Object route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getQuery();
        JsonNode body = "POST".equals(method) ? JSON.readTree(exchange.getRequestBody()) : null;
        String id = exchange.getRequestHeaders().getFirst("X-Runner-Id"), secret = exchange.getRequestHeaders().getFirst("X-Runner-Secret");
        Matcher runner = RUNNER.matcher(path);
        synchronized (this) {
            if ("POST".equals(method) && path.equals("/api/v1/runners")) return register(JSON.treeToValue(body, RunnerInfo.class), secret);
            if ("POST".equals(method) && path.equals("/api/v1/chat")) return chat(JSON.treeToValue(body, ChatRequest.class));
            if ("POST".equals(method) && path.equals("/api/v1/runs")) return queue(body);
            if (path.startsWith("/api/v1/sessions/")) return session(path.substring(17)).last;
            if (path.startsWith("/api/v1/runners/runs/")) { runner(id, secret); return run(path.substring(21)).job; }
            if (path.matches("/api/v1/runs/[^/]+/cancel")) return cancel(run(path.split("/")[4]));
            if (path.startsWith("/api/v1/runs/")) return report(run(path.substring(13)));
            if (!runner.matches()) throw new Failure(404, "No such call");
            String action = runner.group(2);
            if (action.equals("browse")) return browse(known(runner.group(1)), body.path("path").asText(null));
            Runner r = runner(runner.group(1), secret);
            if (action.equals("poll")) return poll(r, query == null ? null : query.replace("activeRun=", ""));
            if (action.equals("workspaces/result")) { WorkspaceListing listing = JSON.treeToValue(body, WorkspaceListing.class); listings.put(listing.requestId, listing); }
            else if (action.equals("events")) { StreamEvent event = JSON.treeToValue(body, StreamEvent.class); if (runs.containsKey(event.runId)) runs.get(event.runId).events.add(event); }
            else if (action.equals("complete")) complete(r, JSON.treeToValue(body, ChatResponse.class));
            else run(runner.group(3)).status = "RUNNING";
            notifyAll(); return JSON.createObjectNode();
        }
    }

    private Runner known(String id) { Runner r = runners.get(id); if (r == null) throw new Failure(404, "Unknown runner " + id); return r; }
    private Runner runner(String id, String secret) {
        Runner r = known(id); if (!Objects.equals(r.secret, secret)) throw new Failure(403, "Wrong runner secret"); return r;
    }
    private Run run(String id) { Run run = runs.get(id); if (run == null) throw new Failure(404, "Unknown run " + id); return run; }
    private Session session(String id) { Session s = sessions.get(id); if (s == null) throw new Failure(404, "Unknown session " + id); return s; }

    private Object register(RunnerInfo info, String secret) {
        Runner r = runners.get(info.runnerId);
        if (r != null && !Objects.equals(r.secret, secret)) throw new Failure(403, "Runner registered with another secret");
        if (r == null) { r = new Runner(); r.secret = secret; runners.put(info.runnerId, r); }
        // A job handed out and never completed is offered again to the restarted runner.
        if (r.handedOut != null) { r.queue.addFirst(r.handedOut); r.handedOut = null; }
        r.info = info; lastRunner = info.runnerId; return JSON.createObjectNode();
    }

    /** Held open up to 20 s until there is a job, a cancel or a browse request for the runner. */
    private RunnerPoll poll(Runner r, String activeRun) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            RunnerPoll poll = new RunnerPoll();
            if (activeRun != null && runs.containsKey(activeRun) && runs.get(activeRun).cancelled) poll.cancelledRuns.add(activeRun);
            poll.workspaceRequest = r.browse; r.browse = null;
            if (activeRun == null && !r.queue.isEmpty()) {
                Run run = runs.get(r.queue.poll()); run.status = "RUNNING"; r.handedOut = run.job.request.runId; poll.job = run.job;
            }
            long left = deadline - System.currentTimeMillis();
            if (poll.job != null || poll.workspaceRequest != null || !poll.cancelledRuns.isEmpty() || left <= 0) return poll;
            wait(left);
        }
    }

    private void complete(Runner r, ChatResponse response) {
        Run run = run(response.runId); run.status = response.status; run.answer = response.answer;
        if (response.runId.equals(r.handedOut)) r.handedOut = null;
    }

    /** The stand-in model: tool calls from prompt lines that start with a tool's name, then an answer from their results. */
    private Object chat(ChatRequest request) throws IOException {
        Session s = request.sessionId == null ? newSession() : session(request.sessionId);
        ChatResponse response = s.last; response.toolCalls = new ArrayList<>(); response.answer = null;
        List<StreamEvent> events = new ArrayList<>(); StringBuilder answer = new StringBuilder();
        boolean results = false;
        for (ChatMessage message : request.messages) {
            if ("tool".equals(message.role)) {
                ToolInvocation call = s.pending.remove(message.toolCallId);
                if (call == null) throw new Failure(400, "No pending tool call " + message.toolCallId);
                answer.append(call.name).append(' ').append(message.status).append(": ").append(message.content).append('\n'); results = true;
            } else if ("user".equals(message.role)) {
                String prompt = String.valueOf(message.content);
                for (String line : prompt.split("\n")) for (ToolDescriptor tool : request.clientTools) if (line.startsWith(tool.name)) {
                    ToolInvocation call = new ToolInvocation(); call.toolCallId = "call_" + UUID.randomUUID().toString().substring(0, 8); call.name = tool.name;
                    String rest = line.substring(tool.name.length()).trim(); call.arguments = JSON.readTree(rest.isEmpty() ? "{}" : rest);
                    response.toolCalls.add(call); s.pending.put(call.toolCallId, call); events.add(event("tool_call", s, call)); break;
                }
                if (response.toolCalls.isEmpty()) answer.append(prompt);
            }
        }
        response.status = response.toolCalls.isEmpty() ? "COMPLETED" : "REQUIRES_ACTION";
        if (response.toolCalls.isEmpty()) { response.answer = results ? answer.toString().trim() : answer.toString(); events.add(event("text", s, response.answer)); }
        if (!request.stream) return response;
        events.add(event("response", s, response)); StringBuilder stream = new StringBuilder();
        for (StreamEvent event : events) stream.append("data: ").append(JSON.writeValueAsString(event)).append("\n\n");
        return stream.toString();
    }

    private Session newSession() {
        Session s = new Session(); s.last.sessionId = "session_" + UUID.randomUUID().toString().replace("-", "");
        s.last.runId = "run_" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(s.last.sessionId, s); return s;
    }

    private StreamEvent event(String type, Session s, Object data) {
        StreamEvent event = new StreamEvent(); event.eventId = "evt_" + UUID.randomUUID().toString().substring(0, 8);
        event.type = type; event.runId = s.last.runId; event.data = JSON.valueToTree(data); return event;
    }

    /** Operator: queues a job with the prompt, the runner's registered tools and instructions. */
    private Object queue(JsonNode body) {
        Runner r = known(body.path("runnerId").asText(lastRunner));
        Session s = newSession();
        RunnerJob job = new RunnerJob(); job.runnerId = r.info.runnerId; job.workspace = body.path("workspace").asText(null);
        job.request = new ChatRequest(); job.request.sessionId = s.last.sessionId; job.request.runId = s.last.runId; job.request.stream = true;
        ChatMessage prompt = new ChatMessage(); prompt.role = "user"; prompt.content = body.path("prompt").asText(); job.request.messages.add(prompt);
        job.request.clientTools = r.info.tools; job.request.clientInstructions = r.info.instructions;
        Run run = new Run(); run.job = job; runs.put(s.last.runId, run); r.queue.add(s.last.runId); notifyAll();
        Map<String, String> answer = new LinkedHashMap<>(); answer.put("runId", s.last.runId); answer.put("sessionId", s.last.sessionId); return answer;
    }

    private Object report(Run run) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", run.status); answer.put("answer", run.answer); answer.put("events", run.events); return answer;
    }

    /** Operator: a queued job goes out cancelled, a running one is named in the runner's next poll. */
    private Object cancel(Run run) {
        run.cancelled = true; if ("QUEUED".equals(run.status)) run.job.cancelled = true;
        notifyAll(); return report(run);
    }

    /** Operator: asks the runner to list a folder and waits up to 30 s for its answer. */
    private Object browse(Runner r, String path) throws InterruptedException {
        WorkspaceRequest request = new WorkspaceRequest(); request.requestId = UUID.randomUUID().toString(); request.path = path;
        r.browse = request; notifyAll();
        long deadline = System.currentTimeMillis() + 30_000;
        while (!listings.containsKey(request.requestId)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new Failure(504, "The runner did not answer");
            wait(left);
        }
        return listings.remove(request.requestId);
    }
}

/*
 * Runs a conversation with the server, answering its tool calls with tools run on this machine.
 * Each request carries the descriptors of all registered tools; while the server answers
 * REQUIRES_ACTION, every requested call is run in order and its result goes back as a tool message
 * in a new request for the same session and run. Any other status ends the loop and is returned.
 * Around each call a tool_started and a tool_finished event with a "client_" id go to the options'
 * listener, which also receives the transport's stream events.
 */
package io.github.solnetro.jagentharness.client;

import io.github.solnetro.jagentharness.core.tool.ToolContext;
import io.github.solnetro.jagentharness.core.tool.ToolDefinition;
import io.github.solnetro.jagentharness.core.tool.ToolExecutionResult;
import io.github.solnetro.jagentharness.protocol.ChatMessage;
import io.github.solnetro.jagentharness.protocol.ChatRequest;
import io.github.solnetro.jagentharness.protocol.ChatResponse;
import io.github.solnetro.jagentharness.protocol.StreamEvent;
import io.github.solnetro.jagentharness.protocol.ToolDescriptor;
import io.github.solnetro.jagentharness.protocol.ToolInvocation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Holds a conversation with the server, running the tools it asks for on this machine until it answers. */
public final class AgentClient {
    /**
     * LinkedHashMap keeps the given order, so descriptors reach the server in registration order.
     */
    private final AgentTransport transport; private final Map<String, ToolDefinition> tools = new LinkedHashMap<>();

    public AgentClient(AgentTransport transport, List<? extends ToolDefinition> tools) {
        this.transport = transport;
        for (ToolDefinition tool : tools) {
            if (tool.getName() == null || tool.getName().trim().isEmpty()) throw new IllegalArgumentException("Every tool needs a name");
            // put returns the earlier tool with the same name, which marks a duplicate; the
            // exception stops construction, so no client exists with the half-built map.
            if (this.tools.put(tool.getName(), tool) != null) throw new IllegalArgumentException("Tool name used twice: " + tool.getName());
        }
    }

    public ChatResponse run(ChatRequest request, ClientRunOptions options) throws Exception {
        List<ToolDescriptor> descriptors = new ArrayList<>(); for (ToolDefinition tool : tools.values()) descriptors.add(tool.descriptor());
        // This changes the caller's request object.
        request.clientTools = descriptors;
        while (true) {
            // Checked before every round trip; a stopped signal throws StopRequestedException out
            // of run.
            if (options.stopSignal != null) options.stopSignal.throwIfAborted();
            ChatResponse response = transport.chat(request, options.onEvent);
            // COMPLETED, INTERRUPTED, CANCELLED or even a null status ends the loop and goes back
            // to the caller.
            if (!"REQUIRES_ACTION".equals(response.status)) return response;
            ChatRequest next = new ChatRequest();
            // The follow-up holds only tool messages, not the earlier prompt, and relies on the
            // session and run ids to join the conversation.
            next.sessionId = response.sessionId; next.runId = response.runId; next.stream = request.stream;
            next.clientTools = descriptors; next.clientInstructions = request.clientInstructions;
            for (ToolInvocation call : response.toolCalls) {
                if (options.stopSignal != null) options.stopSignal.throwIfAborted();
                event(options, "tool_started", response.runId, call);
                ToolDefinition tool = tools.get(call.name);
                // A call to a name with no local tool is answered as FAILED rather than thrown, so
                // every call still gets a message; an exception thrown by execute leaves run with
                // nothing sent back.
                ToolExecutionResult result = tool == null ? ToolExecutionResult.failure("No local tool is named " + call.name) : tool.execute(
                    new ToolContext(response.sessionId, call.toolCallId, options.workspace, options.toolContext, options.stopSignal), call.arguments);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("toolCallId", call.toolCallId); data.put("name", call.name); data.put("status", result.status); data.put("content", result.content);
                event(options, "tool_finished", response.runId, data);
                // Results are added in toolCalls order, one tool message per call id.
                next.messages.add(ChatMessage.tool(call.toolCallId, result.status, result.content));
            }
            // The next loop round sends the results and reads the server's next state.
            request = next;
        }
    }

    /** Local events carry ids that start with "client_", which a runner forwards to the server. */
    private static void event(ClientRunOptions options, String type, String runId, Object data) {
        // A random UUID makes every local event id distinct; data is turned into a JSON tree so it
        // has the same form as events that come from the server.
        StreamEvent event = new StreamEvent();
        event.eventId = "client_" + UUID.randomUUID(); event.type = type; event.runId = runId; event.data = RunnerFiles.JSON.valueToTree(data);
        // onEvent starts as a no-op, so this call needs no null check unless the caller passed
        // null.
        options.onEvent.accept(event);
    }
}

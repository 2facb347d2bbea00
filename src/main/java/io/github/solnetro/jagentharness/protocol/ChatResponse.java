package io.github.solnetro.jagentharness.protocol;

import java.util.ArrayList;
import java.util.List;

/** A session's state after a chat call: REQUIRES_ACTION with toolCalls, COMPLETED, INTERRUPTED or CANCELLED. */
public class ChatResponse {
    public String sessionId, runId, status, answer;
    /**
     * Starts empty. AgentClient reads it only for REQUIRES_ACTION.
     */
    public List<ToolInvocation> toolCalls = new ArrayList<>();
}

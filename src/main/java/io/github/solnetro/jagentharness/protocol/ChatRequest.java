package io.github.solnetro.jagentharness.protocol;

import java.util.ArrayList;
import java.util.List;

/** A chat call: a new session when sessionId is null. */
public class ChatRequest {
    public String sessionId, runId, clientInstructions;
    public boolean stream;
    /**
     * Both lists start empty, never null, so callers can add to them directly.
     */
    public List<ChatMessage> messages = new ArrayList<>();
    public List<ToolDescriptor> clientTools = new ArrayList<>();
}

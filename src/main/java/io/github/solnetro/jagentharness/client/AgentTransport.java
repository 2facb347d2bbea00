package io.github.solnetro.jagentharness.client;

import io.github.solnetro.jagentharness.protocol.ChatRequest;
import io.github.solnetro.jagentharness.protocol.ChatResponse;
import io.github.solnetro.jagentharness.protocol.StreamEvent;

import java.io.IOException;
import java.util.function.Consumer;

/** Sends a chat request to a backend, passing stream events to the listener, and returns the final response. */
public interface AgentTransport {
    /**
     * Returns the final response after every stream event has been passed to the listener.
     */
    ChatResponse chat(ChatRequest request, Consumer<StreamEvent> listener) throws IOException;
}

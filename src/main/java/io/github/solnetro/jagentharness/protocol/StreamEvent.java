package io.github.solnetro.jagentharness.protocol;

import com.fasterxml.jackson.databind.JsonNode;

/** One progress event of a run. */
public class StreamEvent {
    /**
     * Events made by AgentClient have ids starting with "client_".
     */
    public String eventId, type, runId;
    public JsonNode data;
}

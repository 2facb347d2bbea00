package io.github.solnetro.jagentharness.protocol;

import com.fasterxml.jackson.databind.JsonNode;

/** A tool call asked for by the model. */
public class ToolInvocation {
    /**
     * toolCallId comes back in the tool message that answers this call.
     */
    public String toolCallId, name;
    public JsonNode arguments;
}

package io.github.solnetro.jagentharness.core.tool;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.solnetro.jagentharness.protocol.ToolDescriptor;

/** A tool that runs on this machine when the model calls it. */
public interface ToolDefinition {
    /**
     * Must be non-blank and unique among the tools of one AgentClient.
     */
    String getName();
    String getDescription();
    JsonNode getParametersSchema();
    /**
     * Exceptions thrown here are not caught by AgentClient and end its run.
     */
    ToolExecutionResult execute(ToolContext context, JsonNode arguments) throws Exception;

    /** What the server is told of this tool. */
    default ToolDescriptor descriptor() {
        ToolDescriptor descriptor = new ToolDescriptor();
        descriptor.name = getName(); descriptor.description = getDescription(); descriptor.parameters = getParametersSchema();
        return descriptor;
    }
}

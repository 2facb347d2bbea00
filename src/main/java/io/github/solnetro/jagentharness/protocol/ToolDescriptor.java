package io.github.solnetro.jagentharness.protocol;

import com.fasterxml.jackson.databind.JsonNode;

/** A tool as the server sees it. */
public class ToolDescriptor {
    public String name, description;
    /**
     * The JSON Schema that the tool's arguments follow.
     */
    public JsonNode parameters;
}

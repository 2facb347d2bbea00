/*
 * Built only through the three factories, each fixing the status string; AgentClient copies status
 * and content into the tool message and the tool_finished event.
 */
package io.github.solnetro.jagentharness.core.tool;

/** The outcome of one tool call: SUCCEEDED, FAILED or UNKNOWN, with its content. */
public final class ToolExecutionResult {
    public String status;
    public Object content;

    private ToolExecutionResult(String status, Object content) {
        this.status = status;
        this.content = content;
    }

    public static ToolExecutionResult success(Object content) { return new ToolExecutionResult("SUCCEEDED", content); }
    public static ToolExecutionResult failure(Object content) { return new ToolExecutionResult("FAILED", content); }
    public static ToolExecutionResult unknown(Object content) { return new ToolExecutionResult("UNKNOWN", content); }
}

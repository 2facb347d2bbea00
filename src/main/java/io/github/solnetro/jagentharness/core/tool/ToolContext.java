package io.github.solnetro.jagentharness.core.tool;

import io.github.solnetro.jagentharness.core.agent.StopSignal;

import java.nio.file.Path;

/** What a tool gets for one call: the session and call ids, the job's workspace, the caller's context and the run's stop signal. */
public final class ToolContext {
    /**
     * Immutable. Workspace, context and stop signal may be null when the caller set none.
     */
    private final String sessionId, toolCallId; private final Path workspace; private final Object toolContext; private final StopSignal stopSignal;

    public ToolContext(String sessionId, String toolCallId, Path workspace, Object toolContext, StopSignal stopSignal) {
        this.sessionId = sessionId; this.toolCallId = toolCallId; this.workspace = workspace;
        this.toolContext = toolContext; this.stopSignal = stopSignal;
    }

    public String getSessionId() { return sessionId; }
    public String getCurrentToolCallId() { return toolCallId; }
    /** The job's workspace, or null when the runner has none. */
    public Path getWorkspace() { return workspace; }
    /** The object given to the runner builder's toolContext. */
    public Object getToolContext() { return toolContext; }
    /**
     * Null when the run was given no stop signal, as with ClientRunOptions left unset.
     */
    public StopSignal getStopSignal() { return stopSignal; }
}

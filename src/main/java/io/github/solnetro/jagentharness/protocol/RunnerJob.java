package io.github.solnetro.jagentharness.protocol;

/** A run handed to a runner. */
public class RunnerJob {
    /**
     * workspace is the path given when the run was queued, as text.
     */
    public String runnerId, workspace;
    public ChatRequest request;
    public boolean cancelled;
}

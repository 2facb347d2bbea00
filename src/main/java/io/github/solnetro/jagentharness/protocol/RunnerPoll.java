package io.github.solnetro.jagentharness.protocol;

import java.util.ArrayList;
import java.util.List;

/** The answer to a runner poll. */
public class RunnerPoll {
    /**
     * job and workspaceRequest start null, so a poll may carry neither.
     */
    public RunnerJob job;
    public List<String> cancelledRuns = new ArrayList<>();
    public WorkspaceRequest workspaceRequest;
}

package io.github.solnetro.jagentharness.protocol;

import java.util.ArrayList;
import java.util.List;

/** The folders of a workspace path, or the error that listing it gave. */
public class WorkspaceListing {
    /**
     * error is set instead of a listing, as for a runner without workspaces.
     */
    public String requestId, path, parent, error;
    public List<String> roots = new ArrayList<>();
    public List<String> directories = new ArrayList<>();
    public boolean truncated;
}

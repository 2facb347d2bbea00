package io.github.solnetro.jagentharness.protocol;

/** The server asks the runner to list a folder. */
public class WorkspaceRequest {
    /**
     * requestId ties the listing sent back to this request.
     */
    public String requestId, path;
}

package io.github.solnetro.jagentharness.client;

import io.github.solnetro.jagentharness.protocol.WorkspaceListing;

import java.io.IOException;
import java.nio.file.Path;

/** Resolves and lists workspace directories on the runner for server requests. */
public interface RunnerWorkspaces {
    /**
     * Turns a workspace path sent by the server into a local directory, or throws.
     */
    Path resolve(String path) throws IOException;

    /**
     * Lists subdirectories for the server's workspace picker.
     */
    WorkspaceListing browse(String path) throws IOException;
}

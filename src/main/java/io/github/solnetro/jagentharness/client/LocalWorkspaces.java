/*
 * Resolves workspace paths on the local file system and lists their subdirectories; browse goes
 * through resolve, so it only lists directories that resolve accepts.
 */
package io.github.solnetro.jagentharness.client;

import io.github.solnetro.jagentharness.protocol.WorkspaceListing;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** A runner-local workspace source without additional browsing restrictions. */
public final class LocalWorkspaces implements RunnerWorkspaces {
    @Override
    public Path resolve(String path) throws IOException {
        if (path == null || path.trim().isEmpty()) throw new IllegalArgumentException("Select a project workspace on the runner");
        Path requested = Paths.get(path);
        if (!requested.isAbsolute()) throw new IllegalArgumentException("Workspace must be an absolute path on the runner");
        // toRealPath follows symbolic links and fails when the path does not exist, so the
        // returned root is the real location.
        Path root = requested.toRealPath();
        if (!Files.isDirectory(root)) throw new IllegalArgumentException("Workspace is not a directory: " + path);
        return root;
    }

    @Override
    public WorkspaceListing browse(String path) throws IOException {
        // An empty or missing path browses the user's home directory.
        Path root = resolve(path == null || path.trim().isEmpty() ? System.getProperty("user.home") : path);
        WorkspaceListing result = new WorkspaceListing();
        result.path = root.toString();
        result.parent = root.getParent() == null ? null : root.getParent().toString();
        for (Path drive : FileSystems.getDefault().getRootDirectories()) result.roots.add(drive.toString());
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
            for (Path entry : entries) {
                if (!Files.isDirectory(entry)) continue;
                // At most 1000 subdirectories are kept, taken in directory-stream order before
                // sorting, and truncated marks the list as incomplete.
                if (result.directories.size() == 1000) { result.truncated = true; break; }
                result.directories.add(entry.toString());
            }
        }
        result.directories.sort(String.CASE_INSENSITIVE_ORDER);
        return result;
    }
}

package io.github.solnetro.jagentharness.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** JSON, crash-safe saving and the state directory's lock. */
final class RunnerFiles {
    /** Ignores unknown fields, since the server's answers may carry more than this client knows. */
    static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private RunnerFiles() {}

    /** Writes a temporary file beside the target and moves it over, so a crash never leaves half a file. */
    static void save(Path file, Object value) throws IOException {
        // toAbsolutePath comes first because a bare file name has no parent.
        Path folder = file.toAbsolutePath().getParent(); Files.createDirectories(folder);
        // The temporary file sits in the same folder, so the move stays on one file system and can
        // be atomic.
        Path temporary = Files.createTempFile(folder, file.getFileName().toString(), ".tmp");
        try {
            JSON.writeValue(temporary.toFile(), value);
            // ATOMIC_MOVE throws instead of falling back to a copy when the file system cannot
            // move atomically.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally { Files.deleteIfExists(temporary); }
    }

    static String digest(byte[] data) {
        // Padded to 64 hex digits because BigInteger drops leading zeros. Without padding, a
        // digest starting with a zero byte would come out shorter.
        try { return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data))); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** Creates the state directory and locks it for this runner alone until the lease is closed. */
    static Lease lock(Path home) throws IOException {
        Files.createDirectories(home);
        // The lock file is created if absent and never deleted. The lock, not the file, marks
        // ownership.
        FileChannel channel = FileChannel.open(home.resolve("runner.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        FileLock lock;
        // Another process gets null; this process, which already holds the lock, gets the exception.
        try { lock = channel.tryLock(); } catch (OverlappingFileLockException e) { lock = null; }
        // The channel is closed before throwing, so a refused lock keeps no handle open.
        if (lock == null) { channel.close(); throw new IOException("State directory is in use by another runner: " + home); }
        return new Lease(channel);
    }

    /**
     * Holds the open channel; the lock lasts exactly as long as the channel.
     */
    static final class Lease {
        private final FileChannel channel;
        private Lease(FileChannel channel) { this.channel = channel; }
        /** Closing the channel releases the lock. */
        void close() throws IOException { channel.close(); }
    }
}

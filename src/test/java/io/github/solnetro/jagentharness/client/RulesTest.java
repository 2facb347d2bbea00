/*
 * Checks two client pieces: a tool wrapped by ToolJournal, which answers a repeated call id with
 * the recorded result instead of running the tool again, and LocalWorkspaces, which rejects paths
 * it cannot use as a workspace.
 */
package io.github.solnetro.jagentharness.client;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import io.github.solnetro.jagentharness.core.tool.ToolApprovalRejectedException;
import io.github.solnetro.jagentharness.core.tool.ToolContext;
import io.github.solnetro.jagentharness.core.tool.ToolDefinition;
import io.github.solnetro.jagentharness.core.tool.ToolExecutionResult;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @TempDir Path dir;

    @Test void journalReplaysSavedCallsAndRefusesChangedArguments() throws Exception {
        AgentRunnerTest.Probe probe = new AgentRunnerTest.Probe((context, arguments) -> {
            // The probe throws a rejection whenever the arguments hold a refuse field, so the last
            // step can see how the journal reports it.
            if (arguments.has("refuse")) throw new ToolApprovalRejectedException("refused"); return ToolExecutionResult.success("ran"); });
        ToolDefinition tool = new ToolJournal(dir).wrap(probe);
        JsonNode arguments = RunnerFiles.JSON.createObjectNode().put("n", 1);
        ToolContext call = new ToolContext("session", "call", null, null, null);
        assertEquals("ran", tool.execute(call, arguments).content);
        // deepCopy gives an equal but separate node, so arguments are matched by value, and a call
        // count of one shows this was a replay.
        assertEquals("SUCCEEDED", tool.execute(call, arguments.deepCopy()).status);
        assertEquals(1, probe.calls.size());
        // The same call id with n changed from 1 to 2 throws instead of replaying or running.
        assertThrows(IllegalArgumentException.class, () -> tool.execute(call, RunnerFiles.JSON.createObjectNode().put("n", 2)));
        // A new call id runs afresh, and the thrown rejection comes back as a FAILED result
        // holding its message.
        ToolExecutionResult refused = tool.execute(new ToolContext("session", "other", null, null, null), RunnerFiles.JSON.createObjectNode().put("refuse", true));
        assertEquals("FAILED", refused.status); assertEquals("refused", refused.content);
    }

    @Test void localWorkspacesRefuseRelativePathsAndFiles() throws Exception {
        Path file = Files.createFile(dir.resolve("file.txt"));
        assertThrows(IllegalArgumentException.class, () -> new LocalWorkspaces().resolve("relative"));
        assertThrows(IllegalArgumentException.class, () -> new LocalWorkspaces().resolve(file.toString()));
    }
}

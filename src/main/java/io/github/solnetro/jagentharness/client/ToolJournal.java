/*
 * Stores one JSON record per tool call under a root directory, named by a digest of the session ID
 * and tool call ID. wrap returns a tool that saves the record as STARTED before running the real
 * tool and as FINISHED with its status and content afterwards, and replays the saved result when
 * the same call ID comes again. read turns a record back into a result during recovery, treating a
 * missing file or a record without a result as an unknown outcome.
 */
package io.github.solnetro.jagentharness.client;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.solnetro.jagentharness.core.tool.ToolApprovalRejectedException;
import io.github.solnetro.jagentharness.core.tool.ToolContext;
import io.github.solnetro.jagentharness.core.tool.ToolDefinition;
import io.github.solnetro.jagentharness.core.tool.ToolExecutionResult;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

final class ToolJournal {
    private final Path root;

    ToolJournal(Path root) {
        this.root = root;
    }

    Path path(String session, String call) {
        // The digest of session:call is the file name, so the raw IDs never appear in the path.
        return root.resolve(RunnerFiles.digest((session + ':' + call).getBytes(StandardCharsets.UTF_8)) + ".json");
    }

    ToolExecutionResult read(String session, String call) throws Exception {
        Path file = path(session, call);
        if (!Files.exists(file)) return ToolExecutionResult.unknown("No local result exists; inspect the actual effects before continuing");
        JsonNode record = RunnerFiles.JSON.readTree(file.toFile()), result = record.path("result");
        Object content = result.has("content") ?
            RunnerFiles.JSON.convertValue(result.get("content"), Object.class) : "Execution was interrupted; the outcome is unknown";
        // A STARTED-only record has no result, so status reads as empty and content falls back to
        // the interrupted message, giving an unknown outcome.
        switch (result.path("status").asText()) {
            case "SUCCEEDED": return ToolExecutionResult.success(content);
            case "FAILED": return ToolExecutionResult.failure(content);
            default: return ToolExecutionResult.unknown(content);
        }
    }

    ToolDefinition wrap(final ToolDefinition tool) {
        return new ToolDefinition() {
            @Override public String getName() { return tool.getName(); }
            @Override public String getDescription() { return tool.getDescription(); }
            @Override public JsonNode getParametersSchema() { return tool.getParametersSchema(); }
            // Synchronized on the wrapper so two calls of the same tool cannot check and write
            // records at once.
            @Override public synchronized ToolExecutionResult execute(ToolContext context, JsonNode arguments) throws Exception {
                Path file = ToolJournal.this.path(context.getSessionId(), context.getCurrentToolCallId());
                if (Files.exists(file)) {
                    JsonNode saved = RunnerFiles.JSON.readTree(file.toFile());
                    // A reused call ID must carry the same tool and arguments, and then the saved
                    // result is returned without running the tool again, including an unknown one
                    // from an interrupted call.
                    if (!getName().equals(saved.path("tool").asText()) || !arguments.equals(saved.get("arguments")))
                        throw new IllegalArgumentException("Tool call ID was reused with different arguments");
                    return ToolJournal.this.read(context.getSessionId(), context.getCurrentToolCallId());
                }
                Map<String, Object> record = new LinkedHashMap<>();
                record.put("tool", getName()); record.put("arguments", arguments);
                // The STARTED record is saved before execution, so a crash mid-call leaves a
                // record that the tool may have run.
                record.put("state", "STARTED"); RunnerFiles.save(file, record);
                ToolExecutionResult result;
                // A null result and any exception become results too: a rejected approval counts
                // as a failure, while null and other errors are unknown outcomes.
                try { result = tool.execute(context, arguments); if (result == null) result = ToolExecutionResult.unknown("Tool returned no result"); }
                catch (ToolApprovalRejectedException denied) { result = ToolExecutionResult.failure(denied.getMessage()); }
                catch (Exception e) { result = ToolExecutionResult.unknown(e.toString()); }
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("status", result.status); value.put("content", result.content);
                record.put("result", value); record.put("state", "FINISHED"); RunnerFiles.save(file, record);
                return result;
            }
        };
    }
}

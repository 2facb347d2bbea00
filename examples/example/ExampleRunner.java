/*
 * Runs one of three modes picked by the first argument, with the list_files tool as the only local
 * tool. Chat mode builds a streaming request with one user message and lets AgentClient run tools
 * against the given workspace until the server answers, then prints the answer. Serve and recover
 * build an AgentRunner on a server address and state folder that prints status lines and every
 * event as "type data". The tool lists the sorted file names of a workspace folder and refuses any
 * path that leaves the workspace.
 */
package example;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.solnetro.jagentharness.client.AgentClient;
import io.github.solnetro.jagentharness.client.AgentRunner;
import io.github.solnetro.jagentharness.client.ClientRunOptions;
import io.github.solnetro.jagentharness.client.HttpAgentTransport;
import io.github.solnetro.jagentharness.client.LocalWorkspaces;
import io.github.solnetro.jagentharness.core.tool.ToolContext;
import io.github.solnetro.jagentharness.core.tool.ToolDefinition;
import io.github.solnetro.jagentharness.core.tool.ToolExecutionResult;
import io.github.solnetro.jagentharness.protocol.ChatMessage;
import io.github.solnetro.jagentharness.protocol.ChatRequest;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The library at work, with one tool, list_files:
 * serve SERVER STATE_FOLDER [TOKEN] | recover SERVER STATE_FOLDER SESSION | chat SERVER WORKSPACE PROMPT
 */
public final class ExampleRunner {
    public static void main(String[] args) throws Exception {
        String mode = Arrays.asList("serve", "recover", "chat").contains(args[0]) ? args[0] : "serve"; int at = mode.equals(args[0]) ? 1 : 0;
        if (mode.equals("chat")) {
            ChatRequest request = new ChatRequest(); request.stream = true;
            ChatMessage prompt = new ChatMessage(); prompt.role = "user"; prompt.content = args[at + 2]; request.messages.add(prompt);
            // An empty token adds no Authorization header; arguments after the mode are server,
            // workspace, then prompt.
            AgentClient client = new AgentClient(new HttpAgentTransport(args[at], ""), Collections.singletonList(LIST_FILES));
            // The workspace is made absolute and normalized so the tool's startsWith check
            // compares against a clean path.
            System.out.println(client.run(request, new ClientRunOptions().workspace(Paths.get(args[at + 1]).toAbsolutePath().normalize())).answer);
            return;
        }
        // The third argument is read as a token only in serve mode, because in recover mode it is
        // the session id.
        AgentRunner runner = AgentRunner.builder(args[at], Paths.get(args[at + 1])).token(mode.equals("serve") && args.length > at + 2 ? args[at + 2] : "")
            .workspaces(new LocalWorkspaces()).tools(Collections.singletonList(LIST_FILES))
            .onStatus(System.out::println).onEvent(event -> System.out.println(event.type + " " + event.data)).build();
        // The finally block closes the runner even when recovery throws, and recover mode returns
        // without serving.
        if (mode.equals("recover")) { try { System.out.println(runner.recover(args[at + 2]).answer); } finally { runner.close(); } return; }
        // Closes the runner when the JVM shuts down, for example on Ctrl-C, while serve is
        // running.
        Runtime.getRuntime().addShutdownHook(new Thread(runner::close));
        runner.serve();
    }

    static final ToolDefinition LIST_FILES = new ToolDefinition() {
        public String getName() { return "list_files"; }
        public String getDescription() { return "Lists the files of the workspace, or of a folder in it given as {\"path\": ...}"; }
        public JsonNode getParametersSchema() {
            // Parsing a constant cannot be expected to fail, and the interface method declares no
            // checked exception, so the error is wrapped.
            try { return new ObjectMapper().readTree("{\"type\":\"object\",\"properties\":{\"path\":{\"type\":\"string\"}}}"); }
            catch (IOException e) { throw new IllegalStateException(e); }
        }
        public ToolExecutionResult execute(ToolContext context, JsonNode arguments) throws IOException {
            // A missing "path" yields "", which resolves to the workspace itself; normalize
            // collapses "..", so with workspace /w the path "../etc" becomes /etc.
            Path folder = context.getWorkspace().resolve(arguments.path("path").asText("")).normalize();
            // startsWith compares whole path elements, so /etc and /w2 both fail against /w and
            // the model gets a FAILED result instead of a listing.
            if (!folder.startsWith(context.getWorkspace())) return ToolExecutionResult.failure("Not in the workspace: " + folder);
            List<String> names = new ArrayList<>();
            // Only file names are collected, and the stream is closed by the try block; a folder
            // that does not exist throws IOException out of execute.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder)) { for (Path file : files) names.add(file.getFileName().toString()); }
            // Sorting makes the result independent of the order the directory stream returns.
            Collections.sort(names); return ToolExecutionResult.success(names);
        }
    };
}

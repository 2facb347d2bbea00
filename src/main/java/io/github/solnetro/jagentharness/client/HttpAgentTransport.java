/*
 * Sends JSON requests to the server over HttpURLConnection, with a base address and headers set
 * once and applied to every connection. management makes one request-and-answer call, which a stop
 * signal can cut off. chat either goes through management or, when streaming, reads the
 * server-sent-event "data:" lines, passes each event to the listener and takes the final
 * "response" event as the result. Any status outside 2xx becomes an AgentHttpException carrying
 * the error body.
 */
package io.github.solnetro.jagentharness.client;

import com.fasterxml.jackson.databind.JsonNode;

import io.github.solnetro.jagentharness.core.agent.StopRegistration;
import io.github.solnetro.jagentharness.core.agent.StopSignal;
import io.github.solnetro.jagentharness.protocol.ChatRequest;
import io.github.solnetro.jagentharness.protocol.ChatResponse;
import io.github.solnetro.jagentharness.protocol.StreamEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Talks to the agent server over HTTP with JSON bodies. */
public final class HttpAgentTransport implements AgentTransport {
    private final String server; private final Map<String, String> headers = new LinkedHashMap<>();

    public HttpAgentTransport(String server, String token) {
        this.server = server.replaceAll("/$", "");
        // A null or empty token means no Authorization header at all.
        if (token != null && !token.isEmpty()) headers.put("Authorization", "Bearer " + token);
    }

    /** Adds a header to every later call. */
    public HttpAgentTransport header(String name, String value) { headers.put(name, value); return this; }

    public JsonNode management(String method, String path, Object body) throws IOException { return management(method, path, body, null); }

    /** One call; a stop of the signal during the call cuts the connection off. */
    public JsonNode management(String method, String path, Object body, StopSignal signal) throws IOException {
        // The connection is only configured here; nothing is sent yet.
        HttpURLConnection connection = connection(method, path, body);
        // Without a signal a no-op registration stands in, so the finally block can always call
        // remove; onStop runs the action at once when the signal is already stopped.
        StopRegistration registration = signal == null ? () -> {} : signal.onStop(connection::disconnect);
        try {
            // Checked once connected: a stop that came before the connection existed had nothing to cut off.
            if (signal != null) { connection.connect(); if (signal.isAborted()) { connection.disconnect(); signal.throwIfAborted(); } }
            try (InputStream in = send(connection, body)) {
                JsonNode answer = RunnerFiles.JSON.readTree(in);
                // An empty answer body becomes an empty object, so callers can call get or path on
                // it without a null check.
                return answer == null || answer.isMissingNode() ? RunnerFiles.JSON.createObjectNode() : answer;
            }
        } finally { registration.remove(); }
    }

    public ChatResponse state(String session) throws IOException {
        // The session id is appended to the path as given.
        return RunnerFiles.JSON.treeToValue(management("GET", "/api/v1/sessions/" + session, null), ChatResponse.class);
    }

    @Override
    public ChatResponse chat(ChatRequest request, Consumer<StreamEvent> listener) throws IOException {
        // Non-streaming calls go through management without a stop signal.
        if (!request.stream) return RunnerFiles.JSON.treeToValue(management("POST", "/api/v1/chat", request), ChatResponse.class);
        StreamEvent last = null;
        // The 60 s read timeout applies to each read, so a stream that stays silent longer fails
        // with a timeout exception.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(send(connection("POST", "/api/v1/chat", request), request), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Blank separator lines, "event:" lines and comments are skipped; each data line
                // is parsed as one whole event, and data spread over several lines is not joined.
                if (!line.startsWith("data:")) continue;
                // substring(5) drops "data:" and trim drops the optional space after it.
                last = RunnerFiles.JSON.readValue(line.substring(5).trim(), StreamEvent.class);
                listener.accept(last);
            }
        }
        // Only the last event counts, so a stream cut off after, say, a "text" event ends in this
        // exception.
        if (last == null || !"response".equals(last.type)) throw new IOException("Event stream ended without a response");
        return RunnerFiles.JSON.treeToValue(last.data, ChatResponse.class);
    }

    private HttpURLConnection connection(String method, String path, Object body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setRequestMethod(method);
        // Longer than the server's 20 s long poll.
        connection.setConnectTimeout(10_000); connection.setReadTimeout(60_000);
        // Headers added through header() before this call are included; the Authorization header
        // from the constructor is among them.
        for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
        // A body needs output enabled; calls without a body send no Content-Type.
        if (body != null) { connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json"); }
        return connection;
    }

    private static InputStream send(HttpURLConnection connection, Object body) throws IOException {
        // Writing the body and asking for the status code is what actually sends the request.
        if (body != null) try (OutputStream out = connection.getOutputStream()) { RunnerFiles.JSON.writeValue(out, body); }
        int status = connection.getResponseCode();
        // Any 2xx status counts as success, for example 204.
        if (status / 100 == 2) return connection.getInputStream();
        // getErrorStream can return null when there is no body, and then the exception text is
        // empty; the lines are joined with no separator.
        InputStream error = connection.getErrorStream(); StringBuilder text = new StringBuilder();
        if (error != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(error, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) text.append(line);
        }
        throw new AgentHttpException(status, text.toString());
    }
}

package io.github.solnetro.jagentharness.protocol;

/** One message of a conversation; a tool message answers the call with the same toolCallId. */
public class ChatMessage {
    /**
     * tool() sets role "tool"; status then carries the tool result's status.
     */
    public String role, toolCallId, status;
    public Object content;

    public static ChatMessage tool(String toolCallId, String status, Object content) {
        ChatMessage message = new ChatMessage();
        message.role = "tool"; message.toolCallId = toolCallId; message.status = status; message.content = content;
        return message;
    }
}

package io.github.solnetro.jagentharness.core.tool;

/** Thrown by a tool whose action was refused; the call then fails instead of ending as unknown. */
public class ToolApprovalRejectedException extends Exception {
    /**
     * execute declares Exception, so a tool may throw this directly.
     */
    public ToolApprovalRejectedException(String message) {
        super(message);
    }
}

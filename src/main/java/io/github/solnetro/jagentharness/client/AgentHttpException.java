package io.github.solnetro.jagentharness.client;

import java.io.IOException;

/** IOException that carries the HTTP status code of a failed server response. */
public class AgentHttpException extends IOException {
    /**
     * HTTP status of the failed response; AgentRunner stops serving on 401 or 403 instead of
     * retrying.
     */
    public final int status;

    public AgentHttpException(int status, String message) {
        super(message);
        this.status = status;
    }
}

package io.github.solnetro.jagentharness.core.agent;

/** Tells a run and its tools that they should stop. */
public interface StopSignal {
    /**
     * Lets work check for a stop without throwing.
     */
    boolean isAborted();

    /** Throws StopRequestedException once the signal is stopped. */
    void throwIfAborted();

    /** Runs the action once on stop, at once when already stopped. */
    StopRegistration onStop(Runnable action);
}

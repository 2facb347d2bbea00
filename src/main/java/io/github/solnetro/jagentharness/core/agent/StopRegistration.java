package io.github.solnetro.jagentharness.core.agent;

/** Takes back a listener given to {@link StopSignal#onStop}. */
@FunctionalInterface
public interface StopRegistration {
    /**
     * After this, a later stop no longer runs the action.
     */
    void remove();
}

package io.github.solnetro.jagentharness.core.agent;

/** Thrown where a stopped signal ends the work. */
public class StopRequestedException extends RuntimeException {
    /**
     * Unchecked, so it can leave callbacks that declare no exceptions.
     */
    public StopRequestedException() {
        super("Stop requested");
    }
}

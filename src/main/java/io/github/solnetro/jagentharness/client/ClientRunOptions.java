/*
 * Holds the settings of one AgentClient run; each setter stores its value and returns this so
 * calls can be chained. The fields are package-private so AgentClient reads them directly.
 */
package io.github.solnetro.jagentharness.client;

import io.github.solnetro.jagentharness.core.agent.StopSignal;
import io.github.solnetro.jagentharness.protocol.StreamEvent;

import java.nio.file.Path;
import java.util.function.Consumer;

/** What one {@link AgentClient#run} hands its tools and its event listener. */
public final class ClientRunOptions {
    /**
     * Unset fields stay null except onEvent, which defaults to a no-op; a null stopSignal makes
     * AgentClient skip every stop check.
     */
    Object toolContext; Path workspace; StopSignal stopSignal; Consumer<StreamEvent> onEvent = event -> {};

    public ClientRunOptions toolContext(Object toolContext) { this.toolContext = toolContext; return this; }
    public ClientRunOptions workspace(Path workspace) { this.workspace = workspace; return this; }
    public ClientRunOptions stopSignal(StopSignal stopSignal) { this.stopSignal = stopSignal; return this; }
    public ClientRunOptions onEvent(Consumer<StreamEvent> onEvent) { this.onEvent = onEvent; return this; }
}

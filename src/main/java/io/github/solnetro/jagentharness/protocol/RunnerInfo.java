/*
 * Plain data the runner fills in and sends as JSON; the lists and the map start empty rather than
 * null.
 */
package io.github.solnetro.jagentharness.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** What a runner registers with the server. */
public class RunnerInfo {
    public String runnerId, name, instructions;
    public boolean workspaces;
    public List<ToolDescriptor> tools = new ArrayList<>();
    public Map<String, String> toolDiagnostics = new LinkedHashMap<>();
}

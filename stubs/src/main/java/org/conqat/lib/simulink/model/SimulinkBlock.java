// Stand-in for the Simulink model library org.conqat.lib, which no registry here serves.
package org.conqat.lib.simulink.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.conqat.lib.commons.collections.UnmodifiableCollection;

/**
 * A block with its parameters ("Name" and "BlockType" among them), the blocks of its own system in
 * file order, and the ports that its lines connect, by port number.
 */
public class SimulinkBlock {
    private final SimulinkBlock parent;
    private final Map<String, String> parameters;
    private final List<SimulinkBlock> subBlocks = new ArrayList<>();
    private final Map<Integer, SimulinkInPort> inPorts = new TreeMap<>();
    private final Map<Integer, SimulinkOutPort> outPorts = new TreeMap<>();

    /** Creates the block as the last sub-block of parent, which is null only for the model. */
    public SimulinkBlock(SimulinkBlock parent, Map<String, String> parameters) {
        this.parent = parent;
        this.parameters = parameters;
        if (parent != null) {
            parent.subBlocks.add(this);
        }
    }

    public String getName() {
        return parameters.get("Name");
    }

    public String getType() {
        return parameters.get("BlockType");
    }

    /** Returns the parameter's value, or null when the block has no such parameter. */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    public Set<String> getParameterNames() {
        return Collections.unmodifiableSet(parameters.keySet());
    }

    public SimulinkBlock getParent() {
        return parent;
    }

    public UnmodifiableCollection<SimulinkBlock> getSubBlocks() {
        return new UnmodifiableCollection<>(subBlocks);
    }

    public UnmodifiableCollection<SimulinkInPort> getInPorts() {
        return new UnmodifiableCollection<>(inPorts.values());
    }

    public UnmodifiableCollection<SimulinkOutPort> getOutPorts() {
        return new UnmodifiableCollection<>(outPorts.values());
    }

    /** Draws a line from this block's out-port number srcPort to in-port number dstPort of dst. */
    public void connect(int srcPort, SimulinkBlock dst, int dstPort) {
        SimulinkOutPort src = outPorts.computeIfAbsent(srcPort, n -> new SimulinkOutPort(this, n.toString()));
        dst.inPorts.put(dstPort, new SimulinkInPort(Integer.toString(dstPort), new SimulinkLine(src)));
    }

    @Override
    public String toString() {
        return getType() + " block " + getName();
    }
}

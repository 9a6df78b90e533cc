// Stand-in for the Simulink model library org.conqat.lib, which no registry here serves.
package org.conqat.lib.simulink.model;

/** A block's numbered output. */
public class SimulinkOutPort {
    private final SimulinkBlock block;
    private final String index;

    public SimulinkOutPort(SimulinkBlock block, String index) {
        this.block = block;
        this.index = index;
    }

    public SimulinkBlock getBlock() {
        return block;
    }

    /** The port number, as text. */
    public String getIndex() {
        return index;
    }
}

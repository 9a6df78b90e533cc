// Stand-in for the Simulink model library org.conqat.lib, which no registry here serves.
package org.conqat.lib.simulink.model;

/** A block's numbered input, with the line that feeds it. */
public class SimulinkInPort {
    private final String index;
    private final SimulinkLine line;

    public SimulinkInPort(String index, SimulinkLine line) {
        this.index = index;
        this.line = line;
    }

    /** The port number, as text. */
    public String getIndex() {
        return index;
    }

    public SimulinkLine getLine() {
        return line;
    }
}

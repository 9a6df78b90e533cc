// Stand-in for the Simulink model library org.conqat.lib, which no registry here serves.
package org.conqat.lib.simulink.model;

/** A signal line from one out-port to one in-port; a branched line is one of these for each branch. */
public class SimulinkLine {
    private final SimulinkOutPort srcPort;

    public SimulinkLine(SimulinkOutPort srcPort) {
        this.srcPort = srcPort;
    }

    public SimulinkOutPort getSrcPort() {
        return srcPort;
    }
}

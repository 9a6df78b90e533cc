// Stand-in for the Simulink model library org.conqat.lib, which no registry here serves.
package org.conqat.lib.simulink.model;

import java.util.HashMap;
import java.util.Map;

/** The root block of a model, named after it; its sub-blocks are those of the top-level system. */
public class SimulinkModel extends SimulinkBlock {
    public SimulinkModel(String name) {
        super(null, new HashMap<>(Map.of("Name", name)));
    }
}

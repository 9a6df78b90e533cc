// Stand-in for the Simulink model library org.conqat.lib, which no registry here serves.
package org.conqat.lib.simulink.builder;

/** Thrown when a file's content can't be read as a Simulink model. */
public class SimulinkModelBuildingException extends Exception {
    public SimulinkModelBuildingException(String message) {
        super(message);
    }
}

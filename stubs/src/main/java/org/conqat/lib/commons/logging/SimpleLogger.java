// Stand-in for the logger of the Simulink model library org.conqat.lib, which no registry here serves.
package org.conqat.lib.commons.logging;

/** The logger handed to SimulinkModelBuilder; the stand-in reads models without logging. */
public class SimpleLogger {
}

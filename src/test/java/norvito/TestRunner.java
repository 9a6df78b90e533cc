/*
 * Builds the fixture's model with SimulinkModelBuilder, which try-with-resources closes even when
 * reading fails, and returns the Python module that a fresh CircuitBuilder writes for it.
 */
package norvito;

import java.io.File;
import java.io.IOException;

import org.conqat.lib.commons.logging.SimpleLogger;
import org.conqat.lib.simulink.builder.SimulinkModelBuilder;
import org.conqat.lib.simulink.builder.SimulinkModelBuildingException;
import org.conqat.lib.simulink.model.SimulinkModel;

/** Reads and translates a fixture's model as Launcher does, with the precision PythonUtils holds. */
public class TestRunner {

    public static String runTestFixture(BasicTestFixture fixture) throws IOException, SimulinkModelBuildingException {
        try (SimulinkModelBuilder builder = new SimulinkModelBuilder(new File(fixture.getModelPath()), new SimpleLogger())) {
            SimulinkModel model = builder.buildModel();
            // A new CircuitBuilder is made for each call, because its block indices and subsystem
            // methods accumulate from one translation to the next.
            return new CircuitBuilder().buildCircuitFromSimulinkModel(model);
        }
    }
}

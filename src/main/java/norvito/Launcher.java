/*
 * Command-line entry point that turns a Simulink model file into generated Python text. It checks
 * the three arguments and stores the chosen number precision in PythonUtils. It then builds the
 * model with the ConQAT Simulink builder, hands the model to CircuitBuilder and writes the
 * returned string to the output path. Precision must be stored before CircuitBuilder runs, because
 * the generator reads it when it names float and real types.
 */
package norvito;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.conqat.lib.commons.logging.SimpleLogger;
import org.conqat.lib.simulink.builder.SimulinkModelBuilder;
import org.conqat.lib.simulink.builder.SimulinkModelBuildingException;
import org.conqat.lib.simulink.model.SimulinkModel;

import utils.PythonUtils;

public class Launcher {


    public static void main(String []args) {

        /** Processing command line arguments */
        if (args.length != 3) {
            System.err.println("Error: wrong number of arguments.");
            System.err.println("Usage: java -jar norvito.jar <inputFile.[slx|mdl]> <outputFile.py> <[real|float]>");
            return;
        }
        File inFile = new File(args[0]);
        String outFileName = args[1];
        String precisionString = args[2];
        // Only the exact lowercase strings real and float pass this check, so Real or FLOAT is
        // rejected.
        if (! (precisionString.equals("real") || precisionString.equals("float"))) {
            System.err.println("Error: argument 3 is not in {real, float}");
            return;
        }
        CircuitBuilder.Precision precision = precisionString.equals("real")? CircuitBuilder.Precision.Real : CircuitBuilder.Precision.Float;
        PythonUtils.precision = precision;

        /** Launching translation from Simulink to PySMT */
        try (SimulinkModelBuilder builder = new SimulinkModelBuilder(inFile, new SimpleLogger())) {
            SimulinkModel model = builder.buildModel();
            assert model != null;
            String result = new CircuitBuilder().buildCircuitFromSimulinkModel(model);

            PrintWriter outFile = new PrintWriter(outFileName);
            outFile.print(result);
            outFile.close();

        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        } catch (SimulinkModelBuildingException e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}

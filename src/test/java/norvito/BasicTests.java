/*
 * JUnit 4 tests that run the translator on sample models under testinputs through TestRunner and
 * BasicTestFixture, then write the generated Python to a file of the same name under testoutputs.
 * A test fails only if translation or file writing throws. The generated text is not compared with
 * any expected output here, so the results must be inspected separately.
 */
package norvito;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.ZipException;

import org.conqat.lib.simulink.builder.SimulinkModelBuildingException;
import org.junit.Test;

public class BasicTests {

    @Test
    public void testSudoku() throws ZipException, IOException, SimulinkModelBuildingException {
        // PythonUtils keeps its temporary-net counter for the whole JVM, so the tn numbers in this
        // output can depend on which tests ran earlier.
        String actual = TestRunner.runTestFixture(new BasicTestFixture("testinputs/sudoku.slx"));
        File actualContentFile = new File("testoutputs/sudoku.py");
        // A PrintWriter on a File creates or truncates that file, and throws
        // FileNotFoundException, an IOException, if the testoutputs directory is absent.
        PrintWriter printWriter = new PrintWriter(actualContentFile);
        // println adds a line separator after the generated text, so the file ends with a newline.
        printWriter.println(actual);
        printWriter.close();
    }

    @Test
    public void testBus() throws ZipException, IOException, SimulinkModelBuildingException {
        String actual = TestRunner.runTestFixture(new BasicTestFixture("testinputs/bus.slx"));
        File actualContentFile = new File("testoutputs/bus.py");
        PrintWriter printWriter = new PrintWriter(actualContentFile);
        printWriter.println(actual);
        printWriter.close();
    }

    @Test
    public void testSquare2x2() throws ZipException, IOException, SimulinkModelBuildingException {
        String actual = TestRunner.runTestFixture(new BasicTestFixture("testinputs/square2x2.slx"));
        File actualContentFile = new File("testoutputs/square2x2.py");
        PrintWriter printWriter = new PrintWriter(actualContentFile);
        printWriter.println(actual);
        printWriter.close();
    }

    @Test
    public void testProofAssumptions() throws ZipException, IOException, SimulinkModelBuildingException {
        String actual = TestRunner.runTestFixture(new BasicTestFixture("testinputs/proof_assumption.slx"));
        File actualContentFile = new File("testoutputs/proof_assumption.py");
        PrintWriter printWriter = new PrintWriter(actualContentFile);
        printWriter.println(actual);
        printWriter.close();
    }

    @Test
    public void testTrafficLight() throws ZipException, IOException, SimulinkModelBuildingException {
        String actual = TestRunner.runTestFixture(new BasicTestFixture("testinputs/traffic_light.slx"));
        File actualContentFile = new File("testoutputs/traffic_light.py");
        PrintWriter printWriter = new PrintWriter(actualContentFile);
        printWriter.println(actual);
        printWriter.close();
    }

    @Test
    public void testA7E() throws ZipException, IOException, SimulinkModelBuildingException {
        String actual = TestRunner.runTestFixture(new BasicTestFixture("testinputs/A7E_requirements.slx"));
        File actualContentFile = new File("testoutputs/A7E_requirements.py");
        PrintWriter printWriter = new PrintWriter(actualContentFile);
        printWriter.println(actual);
        printWriter.close();
    }

    @Test
    public void testFloatVsReal() throws ZipException, IOException, SimulinkModelBuildingException {
        // Whether floats or reals are generated depends on PythonUtils.precision as last assigned
        // in the JVM, and nothing in this class sets it.
        String actual = TestRunner.runTestFixture(new BasicTestFixture("testinputs/float_vs_real.slx"));
        File actualContentFile = new File("testoutputs/float_vs_real.py");
        PrintWriter printWriter = new PrintWriter(actualContentFile);
        printWriter.println(actual);
        printWriter.close();
    }
}

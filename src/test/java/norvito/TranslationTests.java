/*
 * Runs the translator on sample models, either through Launcher.main with an output file and a
 * precision or straight through TestRunner, and checks the Python text with string and regex
 * matches. Block nets are found through the self.nets assignments that nets() collects, so the
 * checks hold whatever indices the blocks get. The last two tests sweep every sample for rules
 * rather than for exact text.
 */
package norvito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import exceptions.BlockException;
import exceptions.TypeException;
import utils.PythonUtils;

/** Runs the translator as the program does and checks the Python module it writes. */
public class TranslationTests {

    /**
     * The models that the two sweeping tests at the end translate, each read as an .slx file.
     */
    private static final String[] SAMPLES = {"sudoku", "bus", "square2x2", "proof_assumption",
            "traffic_light", "A7E_requirements", "float_vs_real"};
    /**
     * Whole-word net names: n12, n3_2 for a subsystem or bus selector output, tn7, and in5, the
     * i-prefixed init of latch n5.
     */
    private static final Pattern NET = Pattern.compile("\\b(t?n\\d+(_\\d+)?|in\\d+)\\b");
    /** A method's name and parameters. */
    private static final Pattern DEF = Pattern.compile("def (\\w+)\\((.*)\\):");

    /** Launcher.main sets PythonUtils.precision: put the default back. */
    @After
    public void restorePrecision() {
        // translate runs at whatever precision is stored, so a float run left in place would
        // change the output of later tests.
        PythonUtils.precision = CircuitBuilder.Precision.Real;
    }

    private static String launch(String model, String precision) throws Exception {
        File out = new File("testoutputs/launched.py");
        out.delete();
        Launcher.main(new String[] {model, out.getPath(), precision});
        return new String(Files.readAllBytes(out.toPath()));
    }

    private static String translate(String sample) throws Exception {
        return TestRunner.runTestFixture(new BasicTestFixture("testinputs/" + sample + ".slx"));
    }

    /** The net each block's path is recorded under in self.nets. */
    private static Map<String, String> nets(String module) {
        Map<String, String> nets = new HashMap<>();
        // Group 1 drops the first path segment, the model's name, so "'traffic_light/red_state'] =
        // n4" maps red_state to n4; a repeated path keeps the last net.
        Matcher m = Pattern.compile("self\\.nets\\['[^/']*/([^']*)'\\] = (\\w+)").matcher(module);
        while (m.find()) {
            nets.put(m.group(1), m.group(2));
        }
        return nets;
    }

    @Test
    public void testPrecisionTurnsSingleAndDoubleIntoRealOrFloat() throws Exception {
        String real = launch("testinputs/float_vs_real.slx", "real");
        String single = "mk_input('float_vs_real/x_single', self.context.mk_";
        String dbl = "mk_input('float_vs_real/y_double', self.context.mk_";
        assertTrue(real.contains(single + "real_type())") && real.contains(dbl + "real_type())"));
        assertFalse(real.contains("mk_float"));
        String flt = launch("testinputs/float_vs_real.slx", "float");
        assertTrue(flt.contains(single + "float32_type())") && flt.contains(dbl + "float64_type())"));
        assertFalse(flt.contains("mk_real_type"));
    }

    @Test
    public void testMdlTranslatesAsTheSameModelSavedAsSlx() throws Exception {
        String slx = launch("testinputs/proof_assumption.slx", "real");
        // Without this check, the equality below could pass on two modules that both lack the
        // proof target.
        assertTrue(slx.contains("self.targets['proof_assumption/prove_sum_gt_y'] = "));
        assertEquals(slx, launch("testinputs/proof_assumption.mdl", "real"));
    }

    @Test
    public void testBadArgumentsWriteNoFile() {
        File out = new File("testoutputs/bad_arguments.py");
        out.delete();
        // One call omits the precision and the other gives an unknown one; both must return
        // without throwing and without writing the file.
        Launcher.main(new String[] {"testinputs/bus.slx", out.getPath()});
        Launcher.main(new String[] {"testinputs/bus.slx", out.getPath(), "double"});
        assertFalse(out.exists());
    }

    @Test
    public void testUntypedInportAndUnsupportedBlockEndTheRunWithNoFile() {
        File out = new File("testoutputs/failed.py");
        out.delete();
        assertThrows(TypeException.class,
                () -> Launcher.main(new String[] {"testinputs/untyped_inport.slx", out.getPath(), "real"}));
        assertThrows(BlockException.class,
                () -> Launcher.main(new String[] {"testinputs/unsupported_block.slx", out.getPath(), "real"}));
        assertFalse(out.exists());
    }

    @Test
    public void testManyInputSumAndProductNestThroughTempNets() throws Exception {
        String module = translate("square2x2");
        Map<String, String> n = nets(module);
        // A sum of a, b, c and d nests rightwards: tn = c + d, tn' = b + tn, total = a + tn'; \1
        // and \2 tie each temporary to its use.
        String add = "(tn\\d+) = self\\.context\\.mk_add\\(" + n.get("c") + ", " + n.get("d") + "\\)\\s+"
                + "(tn\\d+) = self\\.context\\.mk_add\\(" + n.get("b") + ", \\1\\)\\s+"
                + n.get("total") + " = self\\.context\\.mk_add\\(" + n.get("a") + ", \\2\\)";
        // A product of a, b and c nests the same way: tn = b * c, then prod3 = a * tn.
        String mul = "(tn\\d+) = self\\.context\\.mk_mul\\(" + n.get("b") + ", " + n.get("c") + "\\)\\s+"
                + n.get("prod3") + " = self\\.context\\.mk_mul\\(" + n.get("a") + ", \\1\\)";
        assertTrue(module, Pattern.compile(add).matcher(module).find());
        assertTrue(module, Pattern.compile(mul).matcher(module).find());
    }

    @Test
    public void testSwitchTakesItsMiddleInputAsCondition() throws Exception {
        String module = translate("traffic_light");
        Map<String, String> n = nets(module);
        // The middle input, red_state here, comes first in mk_ite, followed by timer_inc and zero.
        String ite = n.get("timer_next") + " = self.context.mk_ite(" + n.get("red_state") + ", "
                + n.get("timer_inc") + ", " + n.get("zero") + ")";
        assertTrue(module, module.contains(ite));
    }

    @Test
    public void testDelayInitIsAssignedBeforeSetLatchInitNext() throws Exception {
        String module = translate("traffic_light");
        Map<String, String> n = nets(module);
        String latch = n.get("red_state");
        // The init net, named as the latch's net prefixed with i, must be set to mk_true() on the
        // line right before set_latch_init_next.
        assertTrue(module, module.contains("i" + latch + " = self.context.mk_true()\n" + PythonUtils.DINDENT
                + "self.context.set_latch_init_next(" + latch + ", i" + latch + ", " + n.get("red_next") + ")"));
    }

    @Test
    public void testBooleanConstantAndDelayInitWrittenAsFalseGiveFalse() throws Exception {
        String module = launch("testinputs/boolean_false.mdl", "real");
        Map<String, String> n = nets(module);
        // A constant and a delay init that are both written as false must each give mk_false.
        assertTrue(module, module.contains(n.get("off") + " = self.context.mk_false()"));
        assertTrue(module, module.contains("i" + n.get("was_off") + " = self.context.mk_false()"));
    }

    @Test
    public void testSubsystemCallsUnpackWhatTheirMethodsReturn() throws Exception {
        // Matches only calls to the class's own methods: in self.context.mk_add( a dot, not a
        // parenthesis, follows context.
        Pattern call = Pattern.compile("^\\s+(.+) = self\\.(\\w+)\\(");
        int calls = 0;
        for (String sample : SAMPLES) {
            Map<String, Integer> returned = new HashMap<>();
            String method = null;
            String[] lines = translate(sample).split("\n");
            for (String line : lines) {
                Matcher m = DEF.matcher(line);
                // A line that is not a def keeps the last method name, so each return is credited
                // to the method it ends.
                method = m.find() ? m.group(1) : method;
                if (line.trim().startsWith("return")) {
                    // A bare return counts 0 values; otherwise the commas give the count, so
                    // 'return n4, n7_1' counts 2.
                    returned.put(method, line.trim().equals("return") ? 0 : line.split(",").length);
                }
            }
            for (String line : lines) {
                Matcher m = call.matcher(line);
                if (m.find()) {
                    // The unpacked left side must have as many names as the method returns; a
                    // method without a return gives null and fails.
                    assertEquals(sample + ": " + line, returned.get(m.group(2)), (Integer) m.group(1).split(", ").length);
                    calls++;
                }
            }
        }
        // Requires at least six calls across all samples, so the check can't pass with none.
        assertTrue(calls >= 6);
    }

    @Test
    public void testEveryNetIsAssignedBeforeItIsRead() throws Exception {
        for (String sample : SAMPLES) {
            Set<String> assigned = new HashSet<>();
            for (String line : translate(sample).split("\n")) {
                Matcher def = DEF.matcher(line);
                if (def.find()) {
                    // Each def resets the known nets to its parameters, so names are scoped to one
                    // method.
                    assigned = new HashSet<>(Arrays.asList(def.group(2).split(", ")));
                    continue;
                }
                String code = line.replaceAll("#.*|'[^']*'", "");
                int eq = code.indexOf(" = ");
                // With no ' = ', eq is -1 and the whole line counts as reads, as with
                // set_latch_init_next; reads are checked before the line's own targets are added.
                Matcher read = NET.matcher(code.substring(eq + 1));
                while (read.find()) {
                    assertTrue(sample + ": " + line, assigned.contains(read.group()));
                }
                if (eq >= 0) {
                    assigned.addAll(Arrays.asList(code.substring(0, eq).trim().split(", ")));
                }
            }
        }
    }
}

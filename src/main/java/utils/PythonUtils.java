/*
 * Static helpers that emit fragments of Python source, each returned as a string with no trailing
 * newline, for a translator that walks Simulink blocks. Most helpers return statements indented by
 * DINDENT that assign a net variable (n plus a block index) from a call on self.context. Several
 * also register names in the self.inputs, self.outputs, self.nets and self.targets dictionaries.
 * Two pieces of static state are shared: precision, which the caller sets before generation and
 * which is read when float or real types are named, and tempIdx, a counter for temporary nets that
 * is only ever increased.
 */
package utils;

import exceptions.TypeException;

import java.util.ArrayList;
import java.util.List;

import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkInPort;

import norvito.CircuitBuilder;

public final class PythonUtils {
    public static final String INTREPYD = "ip";
    public static final String SELF = "self";
    public static final String CONTEXT = SELF+".context";
    /**
     * Generated statements use DINDENT, two levels deep, which fits lines inside a method body
     * that refers to self; indent(n) repeats this step.
     */
    public static final String INDENT = "    ";
    public static final String DINDENT = INDENT+INDENT;
    public static final String NAKED_CIRCUIT = "_mk_naked_circuit_impl";
    public static final String TARGETS = SELF+".targets";
    public static final String INPUTS = SELF+".inputs";
    public static final String OUTPUTS = SELF+".outputs";
    public static final String NETS = SELF+".nets";


    /** Creates a python expression representing a RPEARL Bus Creator */
    public static String mkBusCreator(SimulinkBlock block, Integer idx, List<String> operands) {
        // Emits a comment with the block name, then the net as a Python list of the operands in
        // order; for idx 4 and operands a, b the second line reads n4 = [a, b], and no operands
        // give n4 = [].
        String result = "";
        result += DINDENT + "# " + block.getName()+"\n";
        result += DINDENT + mkNet(idx) + " = " + "[";
        String sep = "";
        for(String op : operands) {
            result += sep + op;
            sep = ", ";
        }
        result += "]";
        return result;
    }

    /** Creates a python expression representing RPEARL code semantically equivalent to a Bus Selector */
    public static String mkBusSelector(SimulinkBlock block, int idx, SimulinkBlock childBlock, int childIdx) {
        String result = "";
        result += DINDENT + "# " + block.getName()+"\n";
        if (SimulinkUtils.isSubSystem(childBlock)) {
            /* The (head) child is a SubSystem block, which returns a list (PySmt array) of values,
            so we have to select the right item */
            SimulinkInPort childInPort = null;
            // The block must have at least one in-port; only the last in-port is kept after this
            // loop.
            for (SimulinkInPort inPort : block.getInPorts()) {
                childInPort = inPort;
            }
            int childNumber = SimulinkUtils.computeChildNumber(childBlock,childInPort.getLine().getSrcPort());
            // The +1 turns the child number into the 1-based suffix used by
            // mkSubSystemOutputParameters, so childIdx 3 with child number 0 selects n3_1.
            result += DINDENT + mkNet(idx) + " = " + mkNet(childIdx) + "_" + (childNumber+1);

        }
        else{
            // Otherwise the selector's net is a plain alias of the child's net.
            result += DINDENT + mkNet(idx) + " = " + mkNet(childIdx);
        }

        return result;
    }

    /** Creates a python expression representing a RPEARL operator */
    public static String mkOperator(String resultNet, SimulinkBlock block, List<String> operands) {
        String result = "";
        result += DINDENT + "# " + SimulinkUtils.getPathName(block) + " -> " + resultNet +"\n";
        result += mkOperatorHelper(resultNet, block, operands);
        return result;
    }

    /** Aux function used to generate expressions with the following shape: name = a(1,b(2,c(3,d(4,5))))  */
    private static String mkOperatorHelper(String net, SimulinkBlock block, List<String> operands) {
        // Operand lists longer than two are folded to the right into nested binary calls, and each
        // inner result goes into a fresh temporary net written before the line that uses it. With
        // net n5, operands a, b, c and tempIdx 0, the output is tn0 = mk_OP(b, c) and then n5 =
        // mk_OP(a, tn0). At least one operand is required, because an empty list reaches
        // operands.get(0) and throws.
        String result = mkOperatorPrefix(net, block);
        if (operands.size() == 1) {
            result += operands.get(0) + ")";
        }
        else if (operands.size() == 2) {
            result += operands.get(0) + ", " + operands.get(1) + ")";
        }
        else {
            String head = operands.get(0);
            String nextNet = mkTempNet();
            List<String> tail = new ArrayList<String>();
            tail.addAll(operands);
            tail.remove(0);
            // The prefix built above is discarded here; the recursive result comes first so that
            // the temporary net is defined before the line that uses it.
            result = mkOperatorHelper(nextNet, block, tail);
            result += "\n";
            result += mkOperatorPrefix(net, block) + head + ", " + nextNet + ")";
        }
        return result;
    }

    private static String mkOperatorPrefix(String net, SimulinkBlock block) {
        // For net n5 this yields DINDENT followed by n5 = self.context.mk_OP( where OP is the
        // block's operator name; callers append the operands and the closing parenthesis.
        return DINDENT + net + " = " + CONTEXT + ".mk" + "_" + SimulinkUtils.getOperator(block) + "(";
    }

    public static String mkSubSystemOutputParameters(Integer idx, SimulinkBlock block, Integer numberOfOutPorts){
        assert block != null;

        // Builds the left-hand side for a sub-system's several outputs: idx 3 with two ports gives
        // n3_1, n3_2 = after DINDENT. The count comes from numberOfOutPorts, while the block's own
        // out-port list decides whether anything is written; with no out-ports only the
        // indentation is returned, leaving a bare statement line.
        String outputParameters = "";
        String result = "";
        String netPrefix = mkNet(idx)+"_";

        String sep = "";
        for (int i = 1; i <= numberOfOutPorts ; i++) {
            outputParameters += sep + netPrefix + i;
            sep = ", ";
        }

        result += DINDENT;
        if  (!block.getOutPorts().isEmpty()){
            result += outputParameters + " = ";
        }

        return result;
    }

    public static String mkSubSystem(String name, List<String> operands) {

        // Produces an unindented call on self; name Sub with operands a, b gives self.Sub(a, b),
        // and no operands give self.Sub().
        String result = "self." + name + "(";

        String sep = "";
        for(String operand : operands){
            result += sep + operand;
            sep = ", ";
        }
        result += ")";
        return result;
    }



    public static String mkScr(String name, String inputBus, String pastInputBus, String modeBus,
                               String pastMode){

        // Returns an unindented expression; the name is wrapped in single quotes so it becomes a
        // Python string literal, and the bus and mode arguments are inserted as given.
        return INTREPYD + ".scr.mk_scr(" + SELF +
                ".context, '" + name + "', " + inputBus + ", " + pastInputBus + ", " +
                modeBus + ", " + pastMode  + ")";
    }

    public static String mkTarget(String name, Integer idx) {
        return DINDENT + TARGETS + "['" + name + "'] = " + mkNet(idx);
    }


    /** Creates a python statement pushing a new namespace into the context */
    public static String pushNamespace(String namespace) {
        return DINDENT + CONTEXT+".push_namespace('" + namespace + "')";
    }

    /** Creates a python statement popping the current namespace */
    public static String popNamespace(String namespace) {
        // The argument only appears in a trailing Python comment, and the context pops whichever
        // namespace is current, so pushes and pops must be emitted in matching order.
        return DINDENT + CONTEXT+".pop_namespace() # " + namespace;
    }

    /** Creates a return statement */
    public static String mkReturn() {
        return DINDENT + "return";
    }

    public static String mkInput(Integer op, String name, String type) {
        String result = "";
        // Emits two statements: the first creates the input net with its type expression, and the
        // second registers that net in self.inputs under the same name; op 2 and name x give n2 =
        // self.context.mk_input('x', T) and then self.inputs['x'] = n2.
        result += DINDENT + mkNet(op);
        result += " = " + CONTEXT + ".mk_input('" + name + "', " + type + ")";
        result += "\n";
        result += DINDENT + INPUTS + "['" + name + "'] = " + mkNet(op);
        return result;
    }

    public static String mkOutput(SimulinkBlock block, Integer id) {
        String result = "";
        assert SimulinkUtils.isOutPort(block);

        SimulinkBlock childBlock = null;
        SimulinkInPort childInPort = null;
        // Only the last in-port's source is kept. When that source is a bus selector or a
        // sub-system, the net gets a 1-based suffix; child number 1 gives n<id>_2.
        for (SimulinkInPort inPort : block.getInPorts()) {
            childBlock = inPort.getLine().getSrcPort().getBlock();
            childInPort = inPort;
        }
        String net="";
        if (SimulinkUtils.isBusSelector(childBlock) || SimulinkUtils.isSubSystem(childBlock)) {
            int childNumber = SimulinkUtils.computeChildNumber(childBlock,
                    childInPort.getLine().getSrcPort());
            net = mkNet(id)+"_"+(childNumber+1);
        }
        else
            net = mkNet(id);

        String name = SimulinkUtils.getPathName(block);
        result += DINDENT + "# " + net + " -> " + name + "\n";
        // The chosen net is declared as an output and registered under the block's path in both
        // self.outputs and self.nets.
        result += DINDENT + CONTEXT + ".mk_output(" + net + ")";
        result += "\n";
        result += DINDENT + OUTPUTS + "['" + name + "'] = " + net;
        result += "\n";
        result += DINDENT + NETS + "['" + name + "'] = " + net;

        return result;
    }


    public static String mkAssumption(String name, Integer id) {
        String result = DINDENT + "# " + name + "\n";
        // The name only appears in the comment line; the assumption itself is the net n<id>.
        result += DINDENT + CONTEXT + ".mk_assumption(" + mkNet(id) + ")";
        return result;
    }

    public static String mkDelay(Integer idx, SimulinkBlock block) {
        String type = getType(block);
        String name = SimulinkUtils.getPathName(block);
        // Only creates the latch with its type; its init and next values are attached later by
        // mkDelayInitNext, which needs this net to be defined already.
        String result = DINDENT + mkNet(idx) + " = " + CONTEXT+".mk_latch('" + name + "', " + type + ")";
        return result;
    }

    public static String mkDelayInitNext(Integer latch, Integer init, Integer next, SimulinkBlock block) {
        // The init statement is emitted first so that in<init> exists when set_latch_init_next
        // refers to it; latch 4, init 4 and next 9 give set_latch_init_next(n4, in4, n9).
        String result = mkInitForDelay(block, init);
        result += "\n";
        result += DINDENT + CONTEXT+".set_latch_init_next(" + mkNet(latch) + ", " + mkInitNet(init) + ", " + mkNet(next) + ")";
        return result;
    }

    public static String mkSwitch(SimulinkBlock block, Integer idx, List<String> operands) {
        assert operands.size() == 3;
        String result = "";
        result += DINDENT + "# " + SimulinkUtils.getPathName(block) + "\n";
        // The second operand is the condition, the first is the value when it holds and the third
        // is the value otherwise, which matches the Simulink Switch layout with the control input
        // in the middle.
        result += DINDENT + mkNet(idx) + " = " + CONTEXT + ".mk_ite(" + operands.get(1) + ", " + operands.get(0) + ", " + operands.get(2) + ")";
        return result;
    }

    public static String mkNumber(Integer idx, SimulinkBlock block) {
        String result = "";
        result += DINDENT + "# " + SimulinkUtils.getPathName(block) + "\n";
        String outPortTypeStr = block.getParameter("OutDataTypeStr");
        assert outPortTypeStr != null;

        if (outPortTypeStr.equals("boolean")) {
            // A Value of "0" or "false" yields mk_false; any other Value yields mk_true.
            result += DINDENT + mkNet(idx) + " = " + CONTEXT + ".mk_" + (block.getParameter("Value").matches("0|false")?"false":"true") + "()";
        }
        else {
            // For non-boolean types, Value is copied verbatim into a quoted string, so mk_number
            // is left to parse it.
            result += DINDENT + mkNet(idx) + " = " + CONTEXT + ".mk_number('" + block.getParameter("Value") + "', "  + getType(block) + ")";
        }
        return result;
    }

    public static String mkInitForDelay(SimulinkBlock block, Integer idx) {
        assert block != null;
        assert SimulinkUtils.isDelay(block);

        // The boolean check uses the type of the delay's first child, while the numeric path goes
        // through getType(block), which for a delay also resolves to that child's type.
        SimulinkBlock childBlock = SimulinkUtils.getFirstChild(block);
        String initValue = block.getParameter("InitialCondition");
        String typeStr = getTypeStr(childBlock);

        if (typeStr.equals("boolean")) {
            // Only exactly 0 or false count as false; any other initial condition text, such as
            // 0.0, produces mk_true.
            if (initValue.matches("0|false"))
                return DINDENT + mkInitNet(idx) + " = " + CONTEXT + ".mk_false()";
            else
                return DINDENT + mkInitNet(idx) + " = " + CONTEXT + ".mk_true()";

        }

        String type = getType(block);
        return DINDENT + mkInitNet(idx) + " = " + CONTEXT + ".mk_number('" + initValue + "', " + type + ")";
    }


    public static String mkMapping(SimulinkBlock block, int idx){
        return DINDENT + NETS + "['" + SimulinkUtils.getPathName(block) + "'] = " + mkNet(idx);
    }


    public static String getType(SimulinkBlock block) {
        // With precision Float and an OutDataTypeStr of single this returns
        // self.context.mk_float32_type(); with Real it returns self.context.mk_real_type().
        return "self.context.mk_" + getTypeStr(block) + "_type()";
    }


    private static String getTypeStr(SimulinkBlock block) {
        String result="";
        assert block != null;

        // A delay takes its type from its first child, recursively, so a chain of delays resolves
        // to the type of the first block that is not a delay.
        if (SimulinkUtils.isDelay(block)) {
            SimulinkBlock childBlock = SimulinkUtils.getFirstChild(block);
            result = getTypeStr(childBlock);
        }
        else {
            String outPortTypeStr = block.getParameter("OutDataTypeStr");
            // A missing OutDataTypeStr throws here, before the switch and in-port cases below are
            // examined.
            if (outPortTypeStr == null) {
                throw new TypeException("Cannot determine type for " + block.getName() + ", try to manually assign it the right type");
            }

            // OutDataTypeStr can have in principle dinamic values (as inport, delay, transition)
            if (outPortTypeStr.equals("boolean"))
                result = outPortTypeStr;
            else if (outPortTypeStr.equals("int8"))
                result = outPortTypeStr;
            else if (outPortTypeStr.equals("uint8"))
                result = outPortTypeStr;
            else if (outPortTypeStr.equals("int16"))
                result = outPortTypeStr;
            else if (outPortTypeStr.equals("uint16"))
                result = outPortTypeStr;
            else if (outPortTypeStr.equals("int32"))
                result = outPortTypeStr;
            else if (outPortTypeStr.equals("uint32"))
                result = outPortTypeStr;
            else if (outPortTypeStr.equals("single")) {
                // Floating types depend on the shared precision field: Float keeps the width as
                // float32 or float64, while Real maps both single and double to real.
                if(precision == CircuitBuilder.Precision.Float)
                    result = "float32";
                else{
                    assert precision == CircuitBuilder.Precision.Real;
                    result = "real";
                }
            }
            else if (outPortTypeStr.equals("double")) {
                if(precision == CircuitBuilder.Precision.Float)
                    result = "float64";
                else{
                    assert precision == CircuitBuilder.Precision.Real;
                    result = "real";
                }
            }
            else if (SimulinkUtils.isSwitch(block)) {
                // we take the type of one of the two (identical) branches
                SimulinkBlock childBlock = SimulinkUtils.getFirstChild(block);
                result = getTypeStr(childBlock);
            }
            else if (SimulinkUtils.isInPort(block))
                throw new TypeException("Type for inport " + block.getName() + " must be explicitly assigned");
            else
                throw new TypeException("Cannot determine type for " + block.getName() + ", try to manually assign it the right type");
        }

        return result;
    }

    public static String indent(int n) {
        String result = "";
        // Repeats DINDENT n times, so indent(2) gives 16 spaces, and an n of zero or less gives an
        // empty string.
        for (int i=0; i<n; i++) {
            result += DINDENT;
        }
        return result;
    }

    public static String mkNet(Integer id) {
        // A net name is the prefix plus the index, so mkNet(7) is n7 and mkInitNet(7) is in7.
        return NET_PREFIX + id;
    }

    public static String mkInitNet(Integer id) {
        return INIT_NET_PREFIX + id;
    }

    private static String mkTempNet() {
        // Each call returns the current counter and then increments it; tempIdx is never reset, so
        // names stay unique across every translation in the same JVM.
        String result = TEMP_NET_PREFIX + tempIdx;
        tempIdx++;
        return result;
    }


    /**
     * Read by getTypeStr for single and double; it must be assigned before generation starts, as
     * Launcher does.
     */
    public static CircuitBuilder.Precision precision = CircuitBuilder.Precision.Real;


    private static final String NET_PREFIX = "n";
    private static final String INIT_NET_PREFIX = "in";
    private static final String TEMP_NET_PREFIX = "tn"; /* used to create a chain of nested operations */
    private static Integer tempIdx = 0;
}

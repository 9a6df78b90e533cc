package norvito;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkInPort;
import org.conqat.lib.simulink.model.SimulinkModel;
import org.conqat.lib.simulink.model.SimulinkOutPort;

import utils.PythonUtils;
import utils.SimulinkUtils;
import utils.SimulinkUtils.PortType;

/**
 * Translates a Simulink model into a Python module with one class whose methods build the same
 * circuit through the context it is given: the top-level system in NAKED_CIRCUIT, each plain
 * subsystem in a method of its own.
 */
public class CircuitBuilder {

    /** How single and double types are translated: as reals, or as float32 and float64. */
    public enum Precision {
        Real,
        Float,
    }

    /** One index for each block of the model, given when it is first needed. */
    private final Map<SimulinkBlock, Integer> indices = new HashMap<>();
    /** The methods of the plain subsystems, each written once its system is translated. */
    private final List<String> methods = new ArrayList<>();

    public String buildCircuitFromSimulinkModel(SimulinkModel model) {
        String result = "import intrepyd as " + PythonUtils.INTREPYD + "\n";
        result += "import intrepyd.scr\n\n\n";
        result += "class SimulinkCircuit(object):\n";
        result += PythonUtils.INDENT + "def __init__(" + PythonUtils.SELF + ", context):\n";
        result += PythonUtils.DINDENT + PythonUtils.CONTEXT + " = context\n";
        for (String dict : new String[] {PythonUtils.INPUTS, PythonUtils.OUTPUTS, PythonUtils.NETS, PythonUtils.TARGETS}) {
            result += PythonUtils.DINDENT + dict + " = {}\n";
        }
        result += "\n" + PythonUtils.INDENT + "def " + PythonUtils.NAKED_CIRCUIT + "(" + PythonUtils.SELF + "):\n";
        result += buildSystem(model, true);
        result += PythonUtils.mkReturn() + "\n";
        for (String method : methods) {
            result += "\n" + method;
        }
        return result;
    }

    /**
     * The statements of one system: its inports, its latches, every other block after the blocks
     * that feed it, then each latch's init and next.
     */
    private String buildSystem(SimulinkBlock system, boolean topLevel) {
        List<String> statements = new ArrayList<>();
        Set<SimulinkBlock> done = new HashSet<>();
        for (SimulinkBlock inport : SimulinkUtils.getSortedPorts(system.getSubBlocks(), PortType.INPORT)) {
            done.add(inport);
            if (topLevel) {
                statements.add(PythonUtils.mkInput(index(inport), SimulinkUtils.getPathName(inport), PythonUtils.getType(inport)));
            }
            statements.add(PythonUtils.mkMapping(inport, index(inport)));
        }
        List<SimulinkBlock> delays = new ArrayList<>();
        for (SimulinkBlock block : system.getSubBlocks()) {
            if (SimulinkUtils.isDelay(block)) {
                done.add(block);
                delays.add(block);
                statements.add(PythonUtils.mkDelay(index(block), block));
                statements.add(PythonUtils.mkMapping(block, index(block)));
            }
        }
        for (SimulinkBlock block : system.getSubBlocks()) {
            translate(block, topLevel, done, statements);
        }
        for (SimulinkBlock delay : delays) {
            statements.add(PythonUtils.mkDelayInitNext(index(delay), index(delay), index(SimulinkUtils.getFirstChild(delay)), delay));
        }
        return String.join("\n", statements) + "\n";
    }

    /** Adds the statements of a block, once, after those of the blocks that feed it. */
    private void translate(SimulinkBlock block, boolean topLevel, Set<SimulinkBlock> done, List<String> statements) {
        if (!done.add(block)) {
            return;
        }
        List<String> operands = new ArrayList<>();
        for (SimulinkInPort inPort : SimulinkUtils.getSortedInPorts(block.getInPorts())) {
            translate(inPort.getLine().getSrcPort().getBlock(), topLevel, done, statements);
            operands.add(net(inPort.getLine().getSrcPort()));
        }
        int idx = index(block);
        String scrName = SimulinkUtils.isScrSubsystem(block);
        if (SimulinkUtils.isProofObjective(block)) {
            statements.add(PythonUtils.mkTarget(SimulinkUtils.getPathName(block), index(SimulinkUtils.getFirstChild(block))));
        } else if (SimulinkUtils.isAssumption(block)) {
            statements.add(PythonUtils.mkAssumption(SimulinkUtils.getPathName(block), index(SimulinkUtils.getFirstChild(block))));
        } else if (!scrName.isEmpty()) {
            statements.add(mkOutputs(idx, block) + PythonUtils.mkScr(scrName, operands.get(0), operands.get(1), operands.get(2), operands.get(3)));
        } else if (SimulinkUtils.isSubSystem(block)) {
            statements.add(mkOutputs(idx, block) + PythonUtils.mkSubSystem(buildMethod(block, idx), operands));
        } else if (SimulinkUtils.isOutPort(block)) {
            if (topLevel) {
                statements.add(PythonUtils.mkOutput(block, index(SimulinkUtils.getFirstChild(block))));
            }
        } else if (SimulinkUtils.isBusSelector(block)) {
            SimulinkBlock bus = SimulinkUtils.getFirstChild(block);
            statements.add(PythonUtils.mkBusSelector(block, idx, bus, index(bus)));
            for (SimulinkOutPort outPort : block.getOutPorts()) {
                int element = Integer.valueOf(outPort.getIndex()) - 1;
                statements.add(PythonUtils.DINDENT + net(outPort) + " = " + PythonUtils.mkNet(idx) + "[" + element + "]");
            }
        } else {
            if (SimulinkUtils.isConstant(block)) {
                statements.add(PythonUtils.mkNumber(idx, block));
            } else if (SimulinkUtils.isSwitch(block)) {
                statements.add(PythonUtils.mkSwitch(block, idx, operands));
            } else if (SimulinkUtils.isBusCreator(block)) {
                statements.add(PythonUtils.mkBusCreator(block, idx, operands));
            } else {
                statements.add(PythonUtils.mkOperator(PythonUtils.mkNet(idx), block, operands));
            }
            statements.add(PythonUtils.mkMapping(block, idx));
        }
    }

    /** Writes the method of a plain subsystem, which returns its outports' nets, and gives its name. */
    private String buildMethod(SimulinkBlock subSystem, int idx) {
        String name = "_mk_" + subSystem.getName().replaceAll("\\W", "_") + "_" + idx;
        String namespace = subSystem.getName().replace("\n", "\\n");
        List<String> parameters = new ArrayList<>(List.of(PythonUtils.SELF));
        for (SimulinkBlock inport : SimulinkUtils.getSortedPorts(subSystem.getSubBlocks(), PortType.INPORT)) {
            parameters.add(PythonUtils.mkNet(index(inport)));
        }
        String method = PythonUtils.INDENT + "def " + name + "(" + String.join(", ", parameters) + "):\n";
        method += PythonUtils.pushNamespace(namespace) + "\n";
        method += buildSystem(subSystem, false);
        method += PythonUtils.popNamespace(namespace) + "\n";
        List<String> returned = new ArrayList<>();
        for (SimulinkBlock outport : SimulinkUtils.getSortedPorts(subSystem.getSubBlocks(), PortType.OUTPORT)) {
            for (SimulinkInPort inPort : outport.getInPorts()) {
                returned.add(net(inPort.getLine().getSrcPort()));
            }
        }
        method += PythonUtils.mkReturn() + (returned.isEmpty() ? "" : " " + String.join(", ", returned)) + "\n";
        methods.add(method);
        return name;
    }

    /** The left-hand side that unpacks what a subsystem returns: one net for each of its outports. */
    private String mkOutputs(int idx, SimulinkBlock subSystem) {
        int outports = SimulinkUtils.getSortedPorts(subSystem.getSubBlocks(), PortType.OUTPORT).size();
        return PythonUtils.mkSubSystemOutputParameters(idx, subSystem, outports);
    }

    /** The net an out-port carries: numbered from _1 for a subsystem or bus selector. */
    private String net(SimulinkOutPort port) {
        SimulinkBlock block = port.getBlock();
        String net = PythonUtils.mkNet(index(block));
        if (SimulinkUtils.isSubSystem(block) || SimulinkUtils.isBusSelector(block)) {
            net += "_" + (SimulinkUtils.computeChildNumber(block, port) + 1);
        }
        return net;
    }

    private int index(SimulinkBlock block) {
        return indices.computeIfAbsent(block, b -> indices.size());
    }
}

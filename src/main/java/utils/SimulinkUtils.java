/*
 * Classifies Simulink blocks by their type string or parameters, maps operator blocks to lowercase
 * operator names through a fixed table, and offers ordering and naming helpers. isOperator treats
 * as an operator any block outside a set of non-operator kinds. getOperator then looks the block
 * up by its "Operator" parameter, falls back to its type, and throws BlockException when neither
 * is in the table. getSortedPorts and getSortedInPorts return new lists ordered by numeric port
 * number, and getPathName builds a slash-separated path from the root down to the block. The only
 * shared state is the static operator table and path separator, both set when the class loads.
 */
package utils;

import exceptions.BlockException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.conqat.lib.commons.collections.UnmodifiableCollection;
import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkInPort;
import org.conqat.lib.simulink.model.SimulinkOutPort;

public class SimulinkUtils
{
    /**
     * Each type test compares getType() exactly and case-sensitively; the null asserts only fire
     * when assertions are enabled.
     */
    public static boolean isOutPort(SimulinkBlock block)
    {
        assert block != null;
        return block.getType().equals("Outport");
    }

    public static boolean isInPort(SimulinkBlock block)
    {
        assert block != null;
        return block.getType().equals("Inport");
    }
    
    public static boolean isDelay(SimulinkBlock block)
    {
        assert block != null;
        return block.getType().equals("UnitDelay");
    }
    
    public static boolean isAdd(SimulinkBlock block)
    {
        assert block != null;
        return block.getType().equals("Sum");
    }
    
    public static boolean isMul(SimulinkBlock block)
    {
        assert block != null;
        return block.getType().equals("Product");
    }
    
    public static boolean isSwitch(SimulinkBlock block)
    {
        assert block != null;
        return block.getType().equals("Switch");
    }
    
    public static boolean isSubSystem(SimulinkBlock block)
    {
        assert block != null;
        return block.getType().equals("SubSystem");
    }
    /**
     * Despite the is prefix, returns the text after the first "SCR:" in a subsystem's name, e.g.
     * "Ctl SCR:Mode" gives "Mode"; non-subsystems, names without the marker and names ending in
     * "SCR:" all give the empty string.
     */
    public static String isScrSubsystem(SimulinkBlock block){
    	assert block != null;
    	if (!isSubSystem(block)){
    		return "";
    	}
    	String name = block.getName();
        int index = name.indexOf("SCR:");
        if (index != -1){
        	// Adding 4 skips the four characters of "SCR:" itself.
        	return name.substring((index+4), name.length());
        }
		return "";
    }
    
    public static boolean isBusSelector(SimulinkBlock block)
    {
        assert block != null;
        return block.getType().equals("BusSelector");
    }
    
    public static boolean isBusCreator(SimulinkBlock block)
    {
        assert block != null;
        return block.getType().equals("BusCreator");
    }
    
    /**
     * Proof objectives and assumptions are recognised by their SourceType parameter rather than
     * their block type, and a missing parameter counts as no match.
     */
    public static boolean isProofObjective(SimulinkBlock block)
    {
        assert block != null;
        String parameter = block.getParameter("SourceType");
        if (parameter == null)
            return false;
        return parameter.equals("Design Verifier Proof Objective");
    }
    
    public static boolean isAssumption(SimulinkBlock block)
    {
        assert block != null;
        String parameter = block.getParameter("SourceType");
        if (parameter == null)
            return false;
        
        return parameter.equals("Design Verifier Assumption");
    }
    
    public static boolean isConstant(SimulinkBlock block)
    {
        assert block != null;
        // Reads the BlockType parameter instead of calling getType().
        return block.getParameter("BlockType").equals("Constant");
    }

    public static boolean isOperator(SimulinkBlock block)
    {
        assert block != null;
        // Operators are defined by exclusion, so Switch, BusSelector and BusCreator blocks also
        // pass this test; getOperator throws for them because the table has no entry for those
        // types.
        return (!(isInPort(block) || isOutPort(block) || isDelay(block) || isAssumption(block) || isProofObjective(block) || isSubSystem(block) || isConstant(block)));
    }
    
    public static String getOperator(SimulinkBlock block)
    {
        assert block != null;
        assert isOperator(block);

        String result = "";
        // The Operator parameter wins: a Logic block with Operator "XOR" maps to "xor", while a
        // block without a known Operator falls back to its type, so a Sum block maps to "add".
        String operator = block.getParameter("Operator");
        
        if (operator != null && operator2string.containsKey(operator))
            result = operator2string.get(operator);
        else
        {
            operator = block.getType();
            if (operator != null && operator2string.containsKey(operator))
                result = operator2string.get(operator);
            else
            {
            	// Prints the block's parameter names before throwing, showing which parameters the
            	// unsupported block does have.
            	System.out.println(block.getParameterNames());
                throw new BlockException("Unsupported " + block);
            }
        }            
            
        return result;
    }
    
    /**
     * Follows the line into the input port with index 1 back to the block that owns its source
     * port; returns null when the block has no port with that index.
     */
    public static SimulinkBlock getFirstChild(SimulinkBlock block)
    {
    	for (SimulinkInPort inPort : block.getInPorts())
    	{
    		if (Integer.valueOf(inPort.getIndex()) == 1)
    		{
    			return inPort.getLine().getSrcPort().getBlock();
    		}
    	}
    	return null;
    }
    
    /**
     * Both getPolarity and getEnabled accept only proof objectives and return true regardless of
     * the block.
     */
    public static boolean getPolarity(SimulinkBlock block)
    {
        assert block != null;
        
        assert isProofObjective(block);
        
        // Proof objectives are always treated as positive.
        return true;
    }
    
    public static boolean getEnabled(SimulinkBlock block)
    {
        assert block != null;
        
        assert isProofObjective(block);
        
        return true;
    }

    /**
     * Keeps only blocks of the requested port kind and sorts them by numeric "Port" parameter, so
     * "10" comes after "2" instead of before it as in a string sort.
     */
    public static List<SimulinkBlock> getSortedPorts(UnmodifiableCollection<SimulinkBlock> ports,
                                        PortType portType)
    {
        List<SimulinkBlock> sortedPorts = new ArrayList<>();
        for (SimulinkBlock port : ports)
        {
            if (portType == PortType.INPORT && SimulinkUtils.isInPort(port))
                sortedPorts.add(port);
            if (portType == PortType.OUTPORT && SimulinkUtils.isOutPort(port))
                sortedPorts.add(port);
        }
        
        Collections.sort(sortedPorts, 
                         new Comparator<SimulinkBlock>() {
                             @Override
                             public int compare(SimulinkBlock b1, SimulinkBlock b2) {
                                 return Integer.valueOf(b1.getParameter("Port")).compareTo(Integer.valueOf(b2.getParameter("Port")));
                             }
                         });
        
        return sortedPorts;
    }
    
    /**
     * Copies the ports into a new list before sorting by index, which leaves the unmodifiable
     * input collection untouched.
     */
    public static List<SimulinkInPort> getSortedInPorts(UnmodifiableCollection<SimulinkInPort> ports)
    {
        List<SimulinkInPort> sortedIns = new ArrayList<>();
        sortedIns.addAll(ports);
        
        Collections.sort(sortedIns, new Comparator<SimulinkInPort>() {
            @Override
            public int compare(SimulinkInPort p1, SimulinkInPort p2) {
                return Integer.valueOf(p1.getIndex()).compareTo(Integer.valueOf(p2.getIndex())); 
            }
        });
        
        return sortedIns;
    }
    
    /**
     * Collects names while walking up the parent links, reverses them so the root comes first,
     * then joins them; e.g. block "Gain" in subsystem "Ctl" under "Model" gives "Model/Ctl/Gain".
     */
    public static String getPathName(SimulinkBlock block)
    {
        SimulinkBlock itBlock = block;
        
        List<String> blockNames = new ArrayList<>();        
        blockNames.add(itBlock.getName());
        
        while(itBlock.getParent() != null)
        {
            itBlock = itBlock.getParent();
            blockNames.add(itBlock.getName());
        }
        
        Collections.reverse(blockNames);
        
        String result = "";
        String sep = "";
        for (String name : blockNames)
        {
            result += sep + name;
            sep = PATH_SEPARATOR;
        }
        // Newlines in block names become a literal backslash-n, so the path stays on one line.
        result = result.replace("\n", "\\n");
        
        return result;
    }
    
    /**
     * Returns the zero-based position of destPort in the bus block's out-port iteration order,
     * e.g. 2 for the third port; returns -1 when it is absent, after the assert fires if
     * assertions are enabled.
     */
    public static int computeChildNumber(SimulinkBlock busBlock, SimulinkOutPort destPort)
    {
        int portNumber = 0;
        for (SimulinkOutPort outPort : busBlock.getOutPorts())
        {
            if (outPort.equals(destPort))
                return portNumber;
            portNumber++;
        }
        
        assert false;
        
        return -1;
    }    
    
    public enum PortType
    {
        INPORT,
        OUTPORT,
    }

    /**
     * Placed between the names in getPathName.
     */
    private static String PATH_SEPARATOR = "/";
    
    /**
     * Keyed either by a logic or relational Operator parameter value or by a block type; it cannot
     * be changed after the static initializer runs.
     */
    private static final Map<String, String> operator2string;
    static
    {
        Map<String, String> tmpMap = new HashMap<>();        

        tmpMap.put("AND", "and");
        tmpMap.put("NAND", "nand");
        tmpMap.put("NOR", "nor");        
        tmpMap.put("NOT", "not");
        // Exclusive-nor of two booleans is equivalence, hence "iff".
        tmpMap.put("NXOR", "iff");
        tmpMap.put("OR", "or");
        tmpMap.put("XOR", "xor");
        
        tmpMap.put("<=", "leq");
        tmpMap.put("<", "lt");
        tmpMap.put(">", "gt");
        tmpMap.put(">=", "geq");
        tmpMap.put("==", "eq");
        tmpMap.put("~=", "neq");
        
        tmpMap.put("Sum", "add");
        tmpMap.put("Product", "mul");
        tmpMap.put("UnaryMinus", "uminus");
        
        // Wrapping the map blocks callers from changing the shared static table.
        operator2string = Collections.unmodifiableMap(tmpMap);
    }
    
}

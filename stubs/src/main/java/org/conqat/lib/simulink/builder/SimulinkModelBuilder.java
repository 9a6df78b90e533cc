// Stand-in for the Simulink model library org.conqat.lib, which no registry here serves: it reads
// the blocks, parameters and lines of an .slx or .mdl file, and nothing else of the model.
package org.conqat.lib.simulink.builder;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.conqat.lib.commons.logging.SimpleLogger;
import org.conqat.lib.simulink.model.SimulinkBlock;
import org.conqat.lib.simulink.model.SimulinkModel;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads a model from an .slx file (a zip whose entry simulink/blockdiagram.xml holds the model) or
 * from an .mdl file (text sections "Name {" ... "}" holding "key value" lines).
 */
public class SimulinkModelBuilder implements Closeable {
    private static final String DIAGRAM_ENTRY = "simulink/blockdiagram.xml";

    private final File file;
    private ZipFile zip;
    private String text;

    /** Opens the file: an .slx as a zip, anything else as .mdl text. */
    public SimulinkModelBuilder(File file, SimpleLogger logger) throws IOException {
        this.file = file;
        if (file.getName().endsWith(".slx")) {
            zip = new ZipFile(file);
        } else {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
    }

    public SimulinkModel buildModel() throws SimulinkModelBuildingException {
        Section root = zip != null ? readXml(DIAGRAM_ENTRY) : readMdl();
        Section model = root.name.equals("Model") ? root : root.first("Model");
        if (model == null || model.first("System") == null) {
            throw new SimulinkModelBuildingException("No model with a system in " + file);
        }
        SimulinkModel result = new SimulinkModel(model.parameters.get("Name"));
        addSystem(result, model.first("System"));
        return result;
    }

    public void close() throws IOException {
        if (zip != null) {
            zip.close();
        }
    }

    /** Adds the blocks of a System section under parent, then joins them as its lines say. */
    private void addSystem(SimulinkBlock parent, Section system) throws SimulinkModelBuildingException {
        // .slx lines name blocks by SID, .mdl lines by name
        String key = zip != null ? "SID" : "Name";
        Map<String, SimulinkBlock> blocks = new HashMap<>();
        for (Section section : system.all("Block")) {
            SimulinkBlock block = new SimulinkBlock(parent, section.parameters);
            blocks.put(section.parameters.get(key), block);
            if (section.first("System") != null) {
                addSystem(block, section.first("System"));
            }
        }
        for (Section line : system.all("Line")) {
            connect(blocks, end(line, "Src"), line);
        }
    }

    /** Joins src to the Dst of line and of each of its branches, nested ones too. */
    private void connect(Map<String, SimulinkBlock> blocks, String[] src, Section line)
            throws SimulinkModelBuildingException {
        String[] dst = end(line, "Dst");
        if (src != null && dst != null) {
            if (!blocks.containsKey(src[0]) || !blocks.containsKey(dst[0])) {
                throw new SimulinkModelBuildingException("A line joins a block missing from its system in " + file);
            }
            blocks.get(src[0]).connect(Integer.parseInt(src[1]), blocks.get(dst[0]), Integer.parseInt(dst[1]));
        }
        for (Section branch : line.all("Branch")) {
            connect(blocks, src, branch);
        }
    }

    /**
     * The block and port number of a line's end ("Src" or "Dst"): "SID#out:N" in an .slx, SrcBlock
     * and SrcPort in an .mdl. Null when the line has no such end or it is not a numbered port.
     */
    private static String[] end(Section line, String end) {
        String slx = line.parameters.get(end);
        String[] result = slx != null ? slx.split("#(in|out):")
                : new String[] {line.parameters.get(end + "Block"), line.parameters.get(end + "Port")};
        return result.length == 2 && result[0] != null && result[1] != null && result[1].matches("\\d+") ? result : null;
    }

    private Section readXml(String entryName) throws SimulinkModelBuildingException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            throw new SimulinkModelBuildingException("No entry " + entryName + " in " + file);
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return toSection(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (SimulinkModelBuildingException e) {
            throw e;
        } catch (Exception e) {
            throw new SimulinkModelBuildingException("Cannot read " + entryName + " in " + file + ": " + e.getMessage());
        }
    }

    /** An element's attributes and <P Name="...">value</P> children become parameters. */
    private Section toSection(Element element) throws SimulinkModelBuildingException {
        if (element.getTagName().equals("System") && element.hasAttribute("Ref")) {
            return readXml("simulink/systems/" + element.getAttribute("Ref") + ".xml");
        }
        Section section = new Section(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            section.parameters.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).getTagName().equals("P")) {
                section.parameters.put(((Element) child).getAttribute("Name"), child.getTextContent());
            } else if (child instanceof Element) {
                section.children.add(toSection((Element) child));
            }
        }
        return section;
    }

    private Section readMdl() {
        Deque<Section> open = new ArrayDeque<>();
        open.push(new Section(""));
        for (String line : text.split("\\R")) {
            line = line.trim();
            if (line.endsWith("{") && !line.contains("\"")) {
                Section section = new Section(line.substring(0, line.length() - 1).trim());
                open.peek().children.add(section);
                open.push(section);
            } else if (line.equals("}") && open.size() > 1) {
                open.pop();
            } else if (!line.isEmpty()) {
                String[] keyValue = line.split("\\s+", 2);
                open.peek().parameters.put(keyValue[0], keyValue.length > 1 ? unquote(keyValue[1]) : "");
            }
        }
        return open.getLast();
    }

    /** A quoted .mdl value without its quotes, with \" and \n escapes read; a bare word as it is. */
    private static String unquote(String value) {
        if (!value.startsWith("\"")) {
            return value;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 1; i < value.length() && value.charAt(i) != '"'; i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                c = c == 'n' ? '\n' : c;
            }
            result.append(c);
        }
        return result.toString();
    }

    /** A section of either format (Model, System, Block, Line, Branch, ...), with its parameters. */
    private static class Section {
        final String name;
        final Map<String, String> parameters = new LinkedHashMap<>();
        final List<Section> children = new ArrayList<>();

        Section(String name) {
            this.name = name;
        }

        /** The children with the given name, in file order. */
        List<Section> all(String childName) {
            List<Section> result = new ArrayList<>();
            for (Section child : children) {
                if (child.name.equals(childName)) {
                    result.add(child);
                }
            }
            return result;
        }

        Section first(String childName) {
            List<Section> found = all(childName);
            return found.isEmpty() ? null : found.get(0);
        }
    }
}

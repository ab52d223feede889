package any.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Parses output made of nodes: a line [name] opens a node, and each key=value line under it
 * is a property of that node. One name may open several nodes.
 */
public class PropertiesRuntimeParser extends AbstractRuntimeParser {

    private final ArrayList nodes = new ArrayList();

    public PropertiesRuntimeParser(ScriptRuntime scriptRuntime) {
        super(scriptRuntime);
    }

    protected void parse(String output) {
        Node node = null;
        StringTokenizer lines = new StringTokenizer(output, "\r\n");
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken().trim();
            if (line.startsWith("[") && line.endsWith("]")) {
                node = new Node(line.substring(1, line.length() - 1));
                nodes.add(node);
            }
            else if (line.indexOf("=") != -1 && node != null)
                node.properties.put(getKey(line, "="), getValue(line, "="));
        }
    }

    //-- The nodes of that name in output order, empty when none
    public ArrayList getNodesWithName(String name) {
        ArrayList found = new ArrayList();
        for (int i = 0; i < nodes.size(); i++) {
            if (((Node)nodes.get(i)).name.equals(name))
                found.add(nodes.get(i));
        }
        return found;
    }

    public static class Node {
        private final String name;
        private final HashMap properties = new HashMap();

        Node(String name) {
            this.name = name;
        }

        //-- null when absent
        public String getProperty(String key) {
            return (String)properties.get(key);
        }
    }
}

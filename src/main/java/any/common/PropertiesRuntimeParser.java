package any.common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Parses output made of nodes: a [NAME] line opens a node, and each key=value line below it adds a
 * property to that node. Blank lines are skipped.
 */
public class PropertiesRuntimeParser extends AbstractRuntimeParser
{
	public static class Node
	{
		private final String name;
		private final HashMap<String, String> properties = new HashMap<String, String>();

		Node(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * Returns null for a property the node does not hold.
		 */
		public String getProperty(String key)
		{
			return properties.get(key);
		}
	}

	private static final String DELIMITER = "=";

	/**
	 * Nodes pile up across calls, so parsing twice keeps the nodes of both outputs.
	 */
	private final List<Node> nodes = new ArrayList<Node>();

	public PropertiesRuntimeParser(ScriptRuntime scriptRuntime)
	{
		super(scriptRuntime);
	}

	protected void parseStdOut(InternalBufferedReader stdout) throws IOException, ParseException
	{
		Node node = null;
		String read;
		while ((read = stdout.readLine()) != null) {
			String line = read.trim();
			if (line.length() == 0) {
				continue;
			}
			// After trimming, "[]" opens a node with an empty name, and "[a=b]" opens one named
			// a=b.
			if (line.startsWith("[") && line.endsWith("]")) {
				node = new Node(line.substring(1, line.length() - 1));
				nodes.add(node);
			} else if (node != null && line.indexOf(DELIMITER) > 0) {
				// A repeated key in one node keeps the last value.
				node.properties.put(getKey(line, DELIMITER), getValue(line, DELIMITER));
			} else {
				throw new ParseException("Line " + stdout.getLineNumber() + " is neither a node nor a property of one: " + line);
			}
		}
	}

	/**
	 * Returns the nodes of that name in output order.
	 */
	public List getNodesWithName(String name)
	{
		List<Node> found = new ArrayList<Node>();
		for (Node node : nodes) {
			if (node.getName().equals(name)) {
				found.add(node);
			}
		}
		return found;
	}
}

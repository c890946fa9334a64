/*
 * Tests PropertiesRuntimeParser on text fed in as a byte stream. A bracketed line opens a node,
 * key=value lines add properties to the current node, and getNodesWithName returns nodes with a
 * given header in the order they appear. The tests also check the static key, value and row
 * splitters of AbstractRuntimeParser. A last test runs a real sh child and checks that a run
 * finishes when standard error fills before anything is written to standard output.
 */
package any.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import win.any.ServicesV3;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class PropertiesRuntimeParserTest
{
	private static PropertiesRuntimeParser parse(String output) throws Exception
	{
		// The parser gets no runtime because parseStdOut is called directly on the UTF-8 bytes of
		// the text, so no process is involved.
		PropertiesRuntimeParser parser = new PropertiesRuntimeParser(null);
		parser.parseStdOut(new AbstractRuntimeParser.InternalBufferedReader(parser,
				new ByteArrayInputStream(output.getBytes(StandardCharsets.UTF_8))));
		return parser;
	}

	/**
	 * Runs sh -c with the command in place of the script host.
	 */
	private static ScriptRuntime shell(String command) throws Exception
	{
		final Process child = new ProcessBuilder("sh", "-c", command).start();
		// start only hands over the child that is already running and join does nothing, so the
		// parser reads the sh process's streams without launching a script host.
		return new ScriptRuntime("sh", new ServicesV3()) {
			public void start() { process = child; }
			public void join() { }
		};
	}

	@Test
	public void readsNodesAndTheirPropertiesInOrder() throws Exception
	{
		// The PathName value holds a second '=', which must stay in the value. The blank line
		// between the two nodes is skipped without error.
		PropertiesRuntimeParser parser = parse("[CLASS_STATISTICS]\ncount=2\n\n[0:Win32_Service]\nName=first\n"
				+ "PathName=C:\\run.exe -mode=fast\n[0:Win32_Service]\nName=second\n");

		PropertiesRuntimeParser.Node statistics = (PropertiesRuntimeParser.Node) parser.getNodesWithName("CLASS_STATISTICS").get(0);
		assertEquals("2", statistics.getProperty("count"));
		List nodes = parser.getNodesWithName("0:Win32_Service");
		assertEquals(2, nodes.size());
		PropertiesRuntimeParser.Node first = (PropertiesRuntimeParser.Node) nodes.get(0);
		assertEquals("first", first.getProperty("Name"));
		assertEquals("C:\\run.exe -mode=fast", first.getProperty("PathName"));
		assertEquals("second", ((PropertiesRuntimeParser.Node) nodes.get(1)).getProperty("Name"));
		// Properties do not carry over between nodes with the same header, so the second node has
		// no PathName.
		assertNull(((PropertiesRuntimeParser.Node) nodes.get(1)).getProperty("PathName"));
	}

	@Test
	public void lineOutsideAnyNodeOrOfNoKindFails() throws Exception
	{
		// The first text has a property before any header. The second has a line with neither
		// brackets nor '='. Each must throw ParseException.
		String[] outputs = { "count=2\n[CLASS_STATISTICS]\n", "[CLASS_STATISTICS]\ncount 2\n" };
		for (String output : outputs) {
			try {
				parse(output);
				fail("parsed: " + output);
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void splitsKeyValueAndRows()
	{
		// Key and value are trimmed around the first delimiter, so " Name = a=b " gives "Name" and
		// "a=b". With no delimiter, the whole line is the key and the value is null. An empty key
		// gives null. In rows, an empty field becomes null: "a::b" gives a, null, b.
		assertEquals("Name", AbstractRuntimeParser.getKey(" Name = a=b ", "="));
		assertEquals("a=b", AbstractRuntimeParser.getValue(" Name = a=b ", "="));
		assertEquals("no delimiter", AbstractRuntimeParser.getKey("no delimiter", "="));
		assertNull(AbstractRuntimeParser.getValue("no delimiter", "="));
		assertNull(AbstractRuntimeParser.getKey("=a", "="));
		assertArrayEquals(new String[] { "a", null, "b" }, AbstractRuntimeParser.getRow("a::b", ":"));
		assertArrayEquals(new String[] { null, "a" }, AbstractRuntimeParser.getRow(":a", ":"));
	}

	@Test(timeout = 10000)
	public void readsBothChannelsWhenStandardErrorFillsItsPipeFirst() throws Exception
	{
		// The 200000 bytes of 'x' on standard error exceed a typical pipe buffer, so the child
		// blocks there before it echoes [A]. The timeout fails the test if the channels are read
		// one after the other.
		PropertiesRuntimeParser parser = new PropertiesRuntimeParser(shell("head -c 200000 /dev/zero | tr '\\0' x >&2; echo [A]"));
		parser.runAndParse();

		assertEquals(1, parser.getNodesWithName("A").size());
		// All of the error output must come back as the error message, with no bytes lost.
		assertEquals(200000, parser.getErrorMessage().length());
	}
}

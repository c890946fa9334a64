/*
 * Runs the ServicesV3 collector end to end. Each test writes one text file per class under wmi/,
 * with instances separated by blank lines and properties as key=value, and creates empty files
 * named after Windows paths. It then loads the collector through CollectorClassLoader and checks
 * the returned messages. The first message has one row per service. The second has one row per
 * distinct executable, and the two are linked by FILE_ID at index 14 of a service row.
 * prepareWorkingDirectory runs before each test, so every test starts with only the
 * Win32_OperatingSystem class.
 */
package win.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.Test;

/**
 * Runs in target/work (see the pom), with the stand-in cscript.exe on PATH and its WMI repository
 * in wmi/. Windows paths are file names in the working directory.
 */
public class ServicesV3Test
{
	/**
	 * Flag columns are compared with equals, so the expected values must be Short rather than
	 * Boolean or Integer.
	 */
	private static final Short T = (short) 1;
	private static final Short F = (short) 0;

	private final File repository = new File("wmi");

	@Before
	public void prepareWorkingDirectory() throws Exception
	{
		Path scripts = Paths.get("scripts");
		// The link is created only when it is missing, because createSymbolicLink fails on an
		// existing path. The basedir system property must be set.
		if (!Files.exists(scripts)) {
			Files.createSymbolicLink(scripts, Paths.get(System.getProperty("basedir"), "scripts"));
		}
		// Removes "C:" files left by earlier tests, so a path exists only if the current test
		// creates it.
		for (File file : new File(".").listFiles()) {
			if (file.getName().startsWith("C:")) {
				file.delete();
			}
		}
		repository.mkdir();
		// Clears class files from earlier tests, so a class exists only if the current test writes
		// it. The failing-script test depends on this.
		for (File file : repository.listFiles()) {
			file.delete();
		}
		writeClass("Win32_OperatingSystem", "WindowsDirectory=C:\\Windows");
	}

	private void writeClass(String className, String... instances) throws Exception
	{
		// Instances are joined by a blank line. A single empty string gives an empty file: the
		// class exists but has no instances.
		Files.write(new File(repository, className + ".txt").toPath(), String.join("\n\n", instances).getBytes("UTF-8"));
	}

	private static void createFiles(String... windowsPaths) throws Exception
	{
		for (String path : windowsPaths) {
			// createNewFile makes no parent directories, so each backslashed path has to be a
			// single file name in the working directory.
			new File(path).createNewFile();
		}
	}

	private static List<Object[]> rows(Message message)
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		for (Object row : message.getDataVector()) {
			rows.add((Object[]) row);
		}
		// Only rows from index 1 onward are returned to the assertions.
		return rows.subList(1, rows.size());
	}

	/**
	 * Loads the collector as the host does.
	 */
	static CollectorV2 loadCollector() throws Exception
	{
		String className = "win.any.ServicesV3";
		CollectorClassLoader loader = new CollectorClassLoader(className, ServicesV3Test.class.getClassLoader());
		// Each call builds a fresh collector instance, so no object is shared between executeV2
		// calls.
		return (CollectorV2) loader.loadClass(className).getDeclaredConstructor().newInstance();
	}

	private static List<String> columnNames(CollectorV2.CollectorTable table)
	{
		List<String> names = new ArrayList<String>();
		for (Object column : table.getColumns()) {
			names.add(((CollectorV2.CollectorTable.Column) column).getName());
		}
		return names;
	}

	@Test
	public void declaresBothTablesWithTheirColumnsInOrder() throws Exception
	{
		CollectorV2.CollectorTable[] tables = loadCollector().getTables();

		assertEquals(2, tables.length);
		assertEquals("WIN_SERVICES_V3", tables[0].getName());
		assertEquals(Arrays.asList("NAME", "SHORTNAME", "STATUS_STOPPED", "STATUS_START_PENDING", "STATUS_STOP_PENDING",
				"STATUS_RUNNING", "STATUS_CONTINUE_PENDING", "STATUS_PAUSE_PENDING", "STATUS_PAUSED", "STATUS_UNKNOWN",
				"STARTUP_AUTO_START", "STARTUP_DEMAND_START", "STARTUP_DISABLED", "LOGON_AS", "FILE_ID",
				"INVOCATION_PARAMETERS", "DESCRIPTION"), columnNames(tables[0]));
		assertEquals("WIN_SERVICE_FILES_V3", tables[1].getName());
		assertEquals(Arrays.asList("FILE_ID", "FILE_PATH", "LAST_MOD_DATE", "SIZE", "VERSION"), columnNames(tables[1]));
	}

	@Test
	public void messageBundleFoundByItsClassNameGivesTheDescription()
	{
		ResourceBundle bundle = ResourceBundle.getBundle(ServicesV3Messages.CLASS_NAME);

		assertTrue(bundle.getString(ServicesV3Messages.description).startsWith("Returns information on Windows services"));
	}

	@Test
	public void reportsEachServiceInColumnOrder() throws Exception
	{
		createFiles("C:\\Windows\\system32\\svchost.exe", "C:\\Program Files\\Agent\\agent.exe",
				"C:\\Program Files\\Spool Dir\\spool.exe", "C:\\Windows\\drv.exe");
		// CIM_DataFile exists but is empty, so every service row below expects a null FILE_ID even
		// though the executables exist.
		writeClass("CIM_DataFile", "");
		writeClass("Win32_Service",
				"DisplayName=Windows Update\nName=wuauserv\nState=Running\nStartMode=Auto\nStartName=LocalSystem\n"
					+ "PathName=C:\\Windows\\system32\\svchost -k netsvcs\nDescription=Updates Windows.",
				"DisplayName=Agent\nName=agent\nState=Lost\nStartMode=Sometimes\nStartName=.\\admin\n"
					+ "PathName=\"C:\\Program Files\\Agent\\agent\" -service -x\nDescription=",
				"DisplayName=Spooler\nName=spool\nState=Stopped\nStartMode=Disabled\n"
					+ "PathName=C:\\Program Files\\Spool Dir\\spool.exe /run now",
				"DisplayName=Driver\nName=drv\nState=Paused\nStartMode=Manual\nPathName=drv");

		List<Object[]> services = rows(loadCollector().executeV2()[0]);

		assertEquals(4, services.size());
		// State Running sets only STATUS_RUNNING, and Auto sets only STARTUP_AUTO_START. The path
		// is written without ".exe", and everything after it, "-k netsvcs", becomes
		// INVOCATION_PARAMETERS.
		assertArrayEquals(new Object[] { "Windows Update", "wuauserv", F, F, F, T, F, F, F, F, T, F, F, "LocalSystem",
				null, "-k netsvcs", "Updates Windows." }, services.get(0));
		// The unknown state Lost sets STATUS_UNKNOWN. The unknown start mode leaves all three
		// startup flags null. The quoted path is split after its closing quote.
		assertArrayEquals(new Object[] { "Agent", "agent", F, F, F, F, F, F, F, T, null, null, null, ".\\admin",
				null, "-service -x", "" }, services.get(1));
		// An unquoted path with spaces still yields "/run now". A missing StartName or Description
		// gives "".
		assertArrayEquals(new Object[] { "Spooler", "spool", T, F, F, F, F, F, F, F, F, F, T, "",
				null, "/run now", "" }, services.get(2));
		// Manual sets STARTUP_DEMAND_START. A path with no arguments gives "" as its parameters.
		assertArrayEquals(new Object[] { "Driver", "drv", F, F, F, F, F, F, T, F, F, T, F, "",
				null, "", "" }, services.get(3));
	}

	@Test
	public void reportsEachDistinctExecutableOnce() throws Exception
	{
		// The version is longer than 64 characters, so it is expected cut to its first 64.
		String longVersion = "1.2.3.4 built for a very long and winding road of releases and patches";
		createFiles("C:\\Windows\\svchost.exe", "C:\\Apps\\tool.exe", "C:\\Apps\\long.exe");
		writeClass("Win32_Service",
				"DisplayName=One\nName=one\nPathName=C:\\Windows\\svchost.exe -k a",
				"DisplayName=Two\nName=two\nPathName=C:\\Windows\\svchost.exe -k b",
				"DisplayName=Tool\nName=tool\nPathName=C:\\Apps\\tool.exe",
				"DisplayName=Gone\nName=gone\nPathName=C:\\Apps\\missing.exe",
				"DisplayName=Long\nName=long\nPathName=C:\\Apps\\long.exe");
		writeClass("CIM_DataFile",
				"Name=c:\\windows\\svchost.exe\nLastModified=20210915073012.345678+120\nFileSize=51712\nVersion=10.0.1",
				"Name=C:\\Apps\\tool.exe\nLastModified=garbage\nFileSize=big\nVersion=",
				"Name=C:\\Apps\\long.exe\nVersion=" + longVersion);

		Message[] result = loadCollector().executeV2();
		List<Object[]> services = rows(result[0]);
		List<Object[]> files = rows(result[1]);

		// svchost.exe is used by two services but gives one row, and missing.exe gives none.
		assertEquals(3, files.size());
		assertArrayEquals(new Object[] { files.get(0)[0], "C:\\Windows\\svchost.exe",
				Timestamp.valueOf("2021-09-15 07:30:12.345678"), 51712L, "10.0.1" }, files.get(0));
		assertArrayEquals(new Object[] { files.get(1)[0], "C:\\Apps\\tool.exe", null, 0L, null }, files.get(1));
		assertArrayEquals(new Object[] { files.get(2)[0], "C:\\Apps\\long.exe", null, 0L, longVersion.substring(0, 64) },
				files.get(2));
		assertEquals(files.get(0)[0], services.get(0)[14]);
		assertEquals(files.get(0)[0], services.get(1)[14]);
		assertEquals(files.get(1)[0], services.get(2)[14]);
		// The service "gone" points at a file that was never created, so its FILE_ID is null.
		assertNull(services.get(3)[14]);
		assertEquals(files.get(2)[0], services.get(4)[14]);
		assertEquals(3, new HashSet<Object>(Arrays.asList(files.get(0)[0], files.get(1)[0], files.get(2)[0])).size());
	}

	@Test
	public void failingScriptGivesErrorMessagesAndFailingFileQueryOnlyLeavesTheFileOut() throws Exception
	{
		// Only Win32_OperatingSystem exists at this point, so the script fails, and both messages
		// carry its error text.
		Message[] result = loadCollector().executeV2();

		assertEquals(2, result.length);
		for (Message message : result) {
			assertEquals("HCVHC0000E", message.getErrorCode());
			assertTrue(message.getErrorText(), message.getErrorText().contains(
					"The query_wmi.vbs executable file returned the following error message: WMI error 0x80041010: Invalid class Win32_Service"));
		}

		createFiles("C:\\Windows\\svchost.exe");
		writeClass("Win32_Service", "DisplayName=One\nName=one\nPathName=C:\\Windows\\svchost.exe -k a");
		// Win32_Service now exists but CIM_DataFile does not, so only the file query fails. The
		// service row is still reported, with a null FILE_ID and no file rows.
		result = loadCollector().executeV2();

		assertNull(result[0].getErrorCode());
		assertEquals(1, rows(result[0]).size());
		assertNull(rows(result[0]).get(0)[14]);
		assertEquals(0, rows(result[1]).size());
	}
}

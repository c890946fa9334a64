package win.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.client.CollectorClassLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Test;

public class ServicesV3Test
{
	/**
	 * Loads the collector as the host does.
	 */
	static CollectorV2 loadCollector() throws Exception
	{
		String className = "win.any.ServicesV3";
		CollectorClassLoader loader = new CollectorClassLoader(className, ServicesV3Test.class.getClassLoader());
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
}

// The example for the README: plays the collector host's part, which cannot be had here, and no
// more. Loads a collector through CollectorClassLoader, prints what it declares, runs it and
// prints every Message it returns. Run it from the folder that holds scripts/.
package example;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;
import com.ibm.jac.client.CollectorClassLoader;

import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

public class RunCollector
{
	public static void main(String[] args) throws Exception
	{
		String className = (args.length > 0) ? args[0] : "win.any.ServicesV3";
		CollectorClassLoader loader = new CollectorClassLoader(className, RunCollector.class.getClassLoader());
		CollectorV2 collector = (CollectorV2) loader.loadClass(className).getDeclaredConstructor().newInstance();

		System.out.println("Collector: " + className);
		System.out.println("Description: " + collector.getDescription());
		System.out.println("Release: " + collector.getReleaseNumber());
		System.out.println("Compatible OS: " + Arrays.asList(collector.getCompatibleOS()));
		for (CollectorV2.CollectorTable table : collector.getTables()) {
			System.out.print("Table " + table.getName() + ":");
			for (Object column : table.getColumns()) {
				System.out.print(" " + ((CollectorV2.CollectorTable.Column) column).getName());
			}
			System.out.println();
		}
		String bundleName = (String) loader.loadClass(className + "Messages").getField("CLASS_NAME").get(null);
		System.out.println("Message bundle description: "
				+ ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader).getString("description"));

		for (Message message : collector.executeV2()) {
			System.out.println("Result of " + message.getTableName() + ":");
			if (message.getErrorCode() != null) {
				System.out.println("  error " + message.getErrorCode() + ": " + message.getErrorText());
				continue;
			}
			for (Object row : message.getDataVector()) {
				System.out.println("  " + Arrays.toString((Object[]) row));
			}
		}
	}
}

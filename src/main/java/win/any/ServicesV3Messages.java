/*
 * Holds the description text for the services collector as a ListResourceBundle with one key/value
 * pair, keyed by the description constant. getContents returns the shared static array.
 */
package win.any;

import java.util.ListResourceBundle;

public class ServicesV3Messages extends ListResourceBundle {

	private static final String COPYRIGHT = "Sample Vendor Confidential OCO Source Materials 5724-F82 (C) Copyright Sample Vendor Inc. 2003, 2004 The source code for this program is not published or otherwise divested of its trade secrets, irrespective of what has been deposited with the U.S. Copyright Office.";

	public Object[][] getContents(){
		return contents_;
	}
	
	/**
	 * Matches this class's fully qualified name.
	 */
	public static final String CLASS_NAME = "win.any.ServicesV3Messages";
	public static final String description  = "description";

	/**
	 * The text mirrors ServicesV3.DESCRIPTION except for the tool named on its last line.
	 */
	static private final Object[][] contents_ = {
		{description, "Returns information on Windows services including the service name," + 
				" status, startup type, account on which the service is logged on," +
				" path to the service binary file, invocation parameters, and a " +
				"description of the service. Additionally returns information on services binary" +
				" files such as their last modification date, version and size.\n" +
				"Tool: WMI and WindowsAdapterLibV1."},
	};
}

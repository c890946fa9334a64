/*
 * Collects Windows service data for a collector framework: it declares two tables, one for
 * services and one for their binary files, and fills them from a VBSDataCollector run. executeV2
 * is the entry point and calls internalExecute, which builds one Message per table. Each Message's
 * data vector starts with a header row of column names, followed by rows taken from the
 * collector's service and file beans. A failure during collection becomes a CollectorException,
 * and executeV2 turns that, or any other exception, into error messages instead of results.
 * TABLENAME and TABLE_DEFINITION are read together by index, so their order decides which Message
 * gets which columns.
 */
package win.any;

import any.common.CollectorException;
import any.common.Logger;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.sql.Types;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.Vector;

import win.any.services.FilesDataBean;
import win.any.services.ServicesDataBean;
import win.any.services.VBSDataCollector;

public class ServicesV3 extends CollectorV2
{
	/**
	 * Release number reported through getReleaseNumber.
	 */
	private static final int RELEASE = 2;
	
	/**
	 * Index-aligned with TABLE_DEFINITION and with the result array in internalExecute: index 0
	 * receives service rows, index 1 receives file rows.
	 */
	private static final String[] TABLENAME =  
			new String[] {
				"WIN_SERVICES_V3", 
				"WIN_SERVICE_FILES_V3"
			};
	
	private static final String DESCRIPTION = 
		"Returns information on Windows services including the service name, status, startup type, account on which the service is logged on, path to the service binary file," +
		" invocation parameters, and a description of the service." +
		" Additionally returns information on services binary files such as their last modification date, version and size." +
		"\n" +
		"Tool: WMI and Windows Scripting Host";	
	
	private static final String[] COMPATIBLE_OS = {"Windows"};	
	
	/**
	 * Width of the VERSION column in the files table, public so other code can use the same size.
	 */
	public static final int FILE_VERSION_COLUMN_SIZE = 64;
	
	/**
	 * One column array per table, in TABLENAME order; getTables adds the columns in this order,
	 * which also becomes the order of the header row.
	 */
	private static final CollectorTable.Column[][] TABLE_DEFINITION =
	{
		{
			new CollectorTable.Column("NAME", Types.VARCHAR, 256, "not null"),
			new CollectorTable.Column("SHORTNAME", Types.VARCHAR, 256),
			new CollectorTable.Column("STATUS_STOPPED", Types.SMALLINT, 0),
			new CollectorTable.Column("STATUS_START_PENDING", Types.SMALLINT, 0),
			new CollectorTable.Column("STATUS_STOP_PENDING", Types.SMALLINT, 0),
			new CollectorTable.Column("STATUS_RUNNING", Types.SMALLINT, 0),
			new CollectorTable.Column("STATUS_CONTINUE_PENDING", Types.SMALLINT, 0),
			new CollectorTable.Column("STATUS_PAUSE_PENDING", Types.SMALLINT, 0),
			new CollectorTable.Column("STATUS_PAUSED", Types.SMALLINT, 0),
			new CollectorTable.Column("STATUS_UNKNOWN", Types.SMALLINT, 0),
			new CollectorTable.Column("STARTUP_AUTO_START", Types.SMALLINT, 0),
			new CollectorTable.Column("STARTUP_DEMAND_START", Types.SMALLINT, 0),
			new CollectorTable.Column("STARTUP_DISABLED", Types.SMALLINT, 0),
			new CollectorTable.Column("LOGON_AS", Types.VARCHAR, 128),
			new CollectorTable.Column("FILE_ID", Types.INTEGER, 0),
			new CollectorTable.Column("INVOCATION_PARAMETERS", Types.VARCHAR, 2048),
			new CollectorTable.Column("DESCRIPTION", Types.VARCHAR, 1024)
		},
		{
			new CollectorTable.Column("FILE_ID", Types.INTEGER, 0),
			new CollectorTable.Column("FILE_PATH", Types.VARCHAR, 512),
			new CollectorTable.Column("LAST_MOD_DATE", Types.TIMESTAMP, 0),
			new CollectorTable.Column("SIZE", Types.BIGINT, 0),
			new CollectorTable.Column("VERSION",Types.VARCHAR,FILE_VERSION_COLUMN_SIZE)
		}
	};
		
	/**
	 * Fully qualified runtime class name, passed as the first argument of the error message built
	 * in internalExecute.
	 */
	private final String COLLECTOR_NAME = this.getClass().getName();
	private static final String COMMON_MESSAGE_CATALOG = "com.ibm.jac.msg.CollectorMessages";
	private Logger log = new Logger(this);

	public String[] getCompatibleOS()
	{
		return COMPATIBLE_OS;
	}
	
	public int getReleaseNumber()
	{
		return RELEASE;
	}

	public String getDescription()
	{
		return DESCRIPTION;
	}

	/**
	 * The collector takes no parameters, so an empty Vector is returned on each call.
	 */
	public Vector getParameters() {
		return new Vector();
	}

	/**
	 * Builds new CollectorTable objects on every call, so internalExecute works on its own copies.
	 */
	public CollectorTable[] getTables()
	{
		CollectorTable[] tables = new CollectorTable[TABLENAME.length];
		for (int i = 0; i < TABLENAME.length; i++) {
			tables[i] = new CollectorTable(TABLENAME[i]);
			for (int j = 0; j < TABLE_DEFINITION[i].length; j++) { // Add each column
				tables[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return tables;
	}

	public Message[] executeV2()
	{
		log.setAppendToStdout(true);
		log.logCollectorEntryInformation();

		Message[] resultTab = null;
		
		// A CollectorException yields its own messages, and anything else is converted by
		// createErrorMessagesFromException; in both cases the result messages below are not
		// logged.
		try {
			resultTab = internalExecute();
		} catch (CollectorException exc) { return exc.getErrorMessages(this); } 
		catch (Exception e) { return CollectorException.createErrorMessagesFromException(this, e); }
		
		log.logResultMessages(resultTab);
		
		return resultTab;
	}

	/**
	 * Returns one Message per table, in TABLENAME order.
	 */
	public Message[] internalExecute() throws CollectorException
	{
		int i = 0;
		int j = 0;		

		Vector rowVector = null;
		
		CollectorTable[] tables = getTables();
		Vector[] columnsVector = new Vector[TABLENAME.length];
		Message result[] = new Message[TABLENAME.length];

		// Each Message gets its table's column names as the first data row before any data is
		// added, so if nothing is collected a message holds only this header.
		for (i = 0; i < TABLENAME.length; i++) 
		{
			result[i] = new Message(TABLENAME[i]);
			columnsVector[i] = tables[i].getColumns();
			String[] colTab = new String[columnsVector[i].size()];
			for (j = 0; j < columnsVector[i].size(); j++) {
				colTab[j] = ((CollectorTable.Column) columnsVector[i].elementAt(j)).getName();
			}
			result[i].getDataVector().addElement(colTab);
		}
		
		try 
		{
			VBSDataCollector vbsDataCollector = new VBSDataCollector(this);
			// The collection runs first, and the bean lists are read only after it returns.
			vbsDataCollector.runDataCollector();
			
			AbstractList servicesDataBeanList = vbsDataCollector.getServicesDataBean();
			AbstractList filesDataBeanList = vbsDataCollector.getFilesDataBean();
			
			// Service beans go to the first table, each as one row from getServiceDataV3.
			rowVector = result[0].getDataVector();
			for (Iterator iterator = servicesDataBeanList.iterator(); iterator.hasNext();) 
			{
				ServicesDataBean servicesDataBean = (ServicesDataBean) iterator.next();
				
				rowVector.addElement(servicesDataBean.getServiceDataV3());
			}
			
			// File beans go to the second table, each as one row from getFileDataV3.
			rowVector = result[1].getDataVector();
			for (Iterator iterator = filesDataBeanList.iterator(); iterator.hasNext();) 
			{
				FilesDataBean filesDataBean = (FilesDataBean) iterator.next();
				
				rowVector.addElement(filesDataBean.getFileDataV3());
			}			
		}
		
		// if any exception occurred
		catch (Exception wqle) 
		{
			// Every exception from the collection step is reported with this WQLException prefix,
			// whatever its type, and only its message text is carried into the CollectorException.
			String exceptionMessage = "WQLException ("+ wqle.getMessage() +")";
			
			// Message HCVHC0000E from the common catalog, filled with the collector name, the
			// method name and the exception text.
			throw new CollectorException("HCVHC0000E",COMMON_MESSAGE_CATALOG,"The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}.", new Object[] { COLLECTOR_NAME, "internalExecute()", exceptionMessage });
		}
		
		return result;
	}	
}

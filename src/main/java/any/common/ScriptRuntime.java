package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.client.CollectorClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class ScriptRuntime 
{
	//---------------------------------- types of runtime
	
	public static int TYPE_EXE = 1;
	public static int TYPE_VBS = 2;

	//---------------------------------- private fields
	
	//properties of running collector
	Process process 	 = null;
	File    runtimeFile  = null;

	private int runtimeType 	    = 0;
	private ArrayList arguments 	= new ArrayList();
	private String[] environment 	= null;
	private String[] processExecString = null;
	
	private int timeout 			= 0;     // timeout in seconds. Zero means no timeout limit
	int exitValue       = -1;
	boolean cleanlyFinished = false;
	
	private Thread subProcess = null;
	//loger
	Logger log            = null;
	
	public int getExitValue() {
		return exitValue;
	}
	public boolean isCleanlyFinished() {
		return cleanlyFinished;
	}
	
	public ScriptRuntime(String runtimePath, CollectorV2 runningCollector) {
		log=Logger.getInstance();
		
		//first - we find the name of the running collector
		String collectorName=getRunningCollectorName(runningCollector);
		
		// The path always resolves relative to the working directory, under scripts/<collector
		// name>/. Because the prefix is always added, the empty-path check below can never fire.
		runtimePath="scripts" + File.separator + collectorName + File.separator + runtimePath;
		
		if ((runtimePath == null) || (runtimePath.trim().length() == 0)) {
			IllegalArgumentException ile = new IllegalArgumentException("Empty runtime path");
			log.warn(ile);
			throw ile;
		}
	
		runtimeFile = new File(runtimePath);
		
		//determine the script type by analyzing it's extension
		if (runtimePath.trim().toLowerCase().endsWith(".vbs")) {
			this.runtimeType = TYPE_VBS;
		} else {
			this.runtimeType = TYPE_EXE;
		}
	}		
	
	/**
	 * Gets the name of the running collector (the collector class name reported by its
	 * CollectorClassLoader, or otherwise the name of the collector class).
	 * @param runningCollector
	 * @return
	 */
	private String getRunningCollectorName(CollectorV2 runningCollector)
	{
		String collectorName="";
		ClassLoader cl=runningCollector.getClass().getClassLoader();
		if (cl instanceof CollectorClassLoader)
	    {
	    	collectorName=((CollectorClassLoader)cl).getCollectorClassName();
	    }
	    else
	    {
	    	collectorName=runningCollector.getClass().getName();
	    }
		
		log.debug("Running program embeeded in collector: " + collectorName);

		return collectorName;
	}

	public void addArgument(String arg) {
		arguments.add(arg);
	}
	
	public void addArgument(String[] args) {
		addArgument(Arrays.asList(args));
	}
	
	public void addArgument(Collection args) {
		arguments.addAll(args);
	}
	
	public void setEnvironment(String[] _env) {
		environment = _env;
	}
	
	// timeout in seconds
	public void setTimeout(int timeout) {
		if (timeout > 0) {
			this.timeout = timeout;
		}
	}
	
	//create the new process
	public void start() throws CollectorException
	{
		//check if runtime exists
		String absolutePath = runtimeFile.getAbsolutePath();
		if (!runtimeFile.exists()) {
			CollectorException ce = new CollectorException("HCVHC0003E", "The {0} does not exist.", new String[] { runtimeFile.getAbsolutePath() });
			log.error(ce);
			throw ce;
		}
		
		try {
			
			//Build the commad line string
			int c=0; //index of a String table
			if (runtimeType == TYPE_VBS) {
 				// Three fixed slots for VBS (cscript, /nologo, script) and one for an executable,
 				// plus one slot per argument.
 				processExecString = new String[3 + arguments.size()];
				processExecString[c++]="cscript.exe";
				processExecString[c++]="/nologo";
			} else {
 				processExecString = new String[1 + arguments.size()];
			}
			
			// The path is wrapped in literal quotes so that paths with spaces reach the Windows
			// command line as one argument.
			processExecString[c++]  = "\"" + absolutePath + "\"";
			 
			Iterator itera= arguments.iterator();
			while (itera.hasNext()) {
				processExecString[c++]=(String)itera.next();
			}

			log.debug("Full command line " + "(total of "+c+" entries in array)");
			for(int i=0;i<processExecString.length;i++)
			{
				log.debug(i+"|"+ processExecString[i]+"|");
			}

			if(environment!=null)
			{
				log.debug("Program environment: "+ environment);
				for(int i=0;i<environment.length;i++)
				{
					log.debug(i+"|"+ environment[i]+"|");
				}
			}

			// A null environment makes the child inherit this process's environment.
			process = Runtime.getRuntime().exec(processExecString,environment);

			// The waiter thread records the exit value. cleanlyFinished becomes true only if
			// the process ends within the timeout, and join() uses it to detect a timeout. A
			// process that outlasts the timeout is stopped here, so that reading its output ends.
			subProcess = new Thread()
				{
					public void run()
					{
						try 
						{
							if (timeout > 0 && !process.waitFor(timeout, TimeUnit.SECONDS)) {
								process.destroy();
								return;
							}
							exitValue = process.waitFor();
							cleanlyFinished = true;
							log.debug("Runtime finished with exit value " + exitValue);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
			subProcess.start();
		}
		catch (Exception e) {
			CollectorException ce=new CollectorException("HCVHC0012E","An error occured attempting to run the {0} command",new String[] {array2String(processExecString)},e);
			log.error(e);
			log.error(ce);
			throw ce;
		}
	}
	
	//helper method to create string from String table
	private String array2String(String[] args)
	{
		StringBuffer s=new StringBuffer();
		for(int i=0;i<args.length;i++)
		{
			s.append(args[i]).append(" ");
		}
		return s.toString();
	}
	
	//waits until the process ends.
	public void join() throws CollectorException
	{
		try 
		{
			// When timeout is 0, join(0) waits without limit. setTimeout ignores values of zero or
			// less, so the default of 0 stays in place.
			subProcess.join(timeout*1000L);
			if(!cleanlyFinished) 
			{
				log.info("A timeout occured during running the program "+array2String(processExecString));
				// The process is killed only when it has not finished within the timeout. In that
				// case a CollectorException is raised instead of returning an exit value.
				process.destroy();
				throw new CollectorException("HCVHC0012E","An error occured during running the {0} command",new String[] {array2String(processExecString)});
			}
		}
		catch(CollectorException ce)
		{
			throw ce;
		}
		catch(Exception e)
		{
			log.error(e);
			CollectorException ce=new CollectorException("HCVHC0012E","An error occured attempting to run the {0} command",new String[] {array2String(processExecString)},e);
			throw ce;
		}
	}
	
	public Process getProcess() 
	{
		return process;
	}
}

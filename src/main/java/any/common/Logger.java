package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Logs through java.util.logging: debug is FINE, info INFO, warn WARNING and error SEVERE. The
 * records go where the logging configuration sends them (standard error by default).
 */
public class Logger
{
	private static Logger instance = null;

	private final Object owner;
	private final String name;
	private final java.util.logging.Logger logger;

	/**
	 * The logger of the common code and of the collector's helpers.
	 */
	public static synchronized Logger getInstance()
	{
		if (instance == null) {
			instance = new Logger(null);
		}
		return instance;
	}

	/**
	 * A logger named after the class of its owner, for a collector its own.
	 */
	public Logger(Object owner)
	{
		this.owner = owner;
		// getLogger gives one logger per name, so every Logger with a null owner shares the same
		// handlers and level.
		name = (owner == null) ? "any.common" : owner.getClass().getName();
		logger = java.util.logging.Logger.getLogger(name);
	}

	/**
	 * With true, the records of this logger go to standard output instead.
	 */
	public void setAppendToStdout(boolean append)
	{
		// Clears the handlers first so that a second call does not print each record twice.
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
		}
		if (append) {
			logger.addHandler(new StreamHandler(System.out, new SimpleFormatter())
				{
					public synchronized void publish(LogRecord record)
					{
						super.publish(record);
						// StreamHandler buffers its output; flushing after each record shows it at
						// once.
						flush();
					}
				});
		}
		logger.setUseParentHandlers(!append);
	}

	/**
	 * Logs the name, release and compatible systems of the owning collector.
	 */
	public void logCollectorEntryInformation()
	{
		// Needs a CollectorV2 owner. Any other owner throws ClassCastException, and the shared
		// instance, whose owner is null, throws NullPointerException.
		CollectorV2 collector = (CollectorV2) owner;
		info("Collector " + name + ", release " + collector.getReleaseNumber()
				+ ", compatible OS " + Arrays.asList(collector.getCompatibleOS()));
	}

	/**
	 * Logs each table and the count of its data rows; the first row holds the column names.
	 */
	public void logResultMessages(Message[] messages)
	{
		for (int i = 0; i < messages.length; i++) {
			// A message with only its header row logs 0 rows; one with an empty data vector logs
			// -1.
			info("Table " + messages[i].getTableName() + ": " + (messages[i].getDataVector().size() - 1) + " rows");
		}
	}

	public void debug(Object message)
	{
		log(Level.FINE, message);
	}

	public void info(Object message)
	{
		log(Level.INFO, message);
	}

	public void warn(Object message)
	{
		log(Level.WARNING, message);
	}

	public void error(Object message)
	{
		log(Level.SEVERE, message);
	}

	private void log(Level level, Object message)
	{
		logger.logp(level, name, null, String.valueOf(message));
	}
}

package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.text.MessageFormat;

/**
 * An error the collector reports to the host: a code such as HCVHC0012E and a text made from a
 * {0} message pattern filled with the parameters.
 */
public class CollectorException extends Exception
{
	private final String code;

	public CollectorException(String code, String message, Object[] params)
	{
		this(code, message, params, null);
	}

	public CollectorException(String code, String message, Object[] params, Throwable cause)
	{
		// MessageFormat treats a single quote as quoting, so a pattern that needs an apostrophe
		// must write it twice.
		super(MessageFormat.format(message, params), cause);
		this.code = code;
	}

	/**
	 * The catalog names the host's message catalog for the code; the pattern given is the text
	 * used here.
	 */
	public CollectorException(String code, String catalog, String message, Object[] params)
	{
		this(code, message, params, null);
	}

	/**
	 * Gives the host this error in place of the rows of each table of the collector.
	 */
	public Message[] getErrorMessages(CollectorV2 collector)
	{
		CollectorV2.CollectorTable[] tables = collector.getTables();
		// One message per table, in table order, each with the same code and text, so every table
		// reports the failure.
		Message[] messages = new Message[tables.length];
		for (int i = 0; i < tables.length; i++) {
			messages[i] = new Message(tables[i].getName());
			messages[i].setError(code, getMessage());
		}
		return messages;
	}

	/**
	 * The same for an exception that is not a CollectorException, under the generic code.
	 */
	public static Message[] createErrorMessagesFromException(CollectorV2 collector, Exception e)
	{
		// {1} is always executeV2(); {2} is e.toString(), its class name and message; e stays the
		// cause.
		CollectorException ce = new CollectorException("HCVHC0000E",
				"The {0} collector encountered an exception in the {1} method. The following exception was not handled: {2}.",
				new Object[] { collector.getClass().getName(), "executeV2()", e.toString() }, e);
		return ce.getErrorMessages(collector);
	}
}

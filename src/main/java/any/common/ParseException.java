package any.common;

/**
 * Signals that the output of an executable could not be parsed.
 */
public class ParseException extends Exception
{
	public ParseException(String message)
	{
		super(message);
	}

	public CollectorException getCollectorException(String executableName)
	{
		// Keeps this as the cause; {0} is the executable name.
		return new CollectorException("HCVHC0013E", "The output of the {0} executable file could not be parsed: {1}",
				new Object[] { executableName, getMessage() }, this);
	}
}

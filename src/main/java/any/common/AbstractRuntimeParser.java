package any.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public abstract class AbstractRuntimeParser {

	/**
	 * Counts only the lines returned by readLine(). The null returned at end of stream is not
	 * counted.
	 */
	public static class InternalBufferedReader extends BufferedReader {

		private final AbstractRuntimeParser parser;
		private int linesCount;

		public int getLineNumber() { return linesCount; }
		
		public InternalBufferedReader(AbstractRuntimeParser parser, InputStream is) 
		{
				super(new InputStreamReader(is));
				this.parser = parser;
				linesCount = 0;
		}
	
		public InternalBufferedReader(AbstractRuntimeParser parser, InputStream is, String charsetName) 
			throws UnsupportedEncodingException 
		{
			super(new InputStreamReader(is, charsetName));
			this.parser = parser;
			linesCount = 0;
		}
	
		public String readLine() throws IOException
		{
			String read = super.readLine();
			if (read != null) {
				linesCount++;
			}
			return read;
		}
	}
	
	/**
	 * The reader which is the byte input stream based on the runtime process standard output channel
	 */
	private InternalBufferedReader stdOut = null;

	/**
	 * The reader which is the byte input stream based on the runtime process standard error channel
	 */
	private InternalBufferedReader stdErr = null;

	/**
	 * The error message outputted in the standard error channel. Set by parseStdErr
	 */
	private String errorMessage = null;

	/**
	 * Method for parsing the standard output channel.
	 * @param stdout
	 * @throws IOException
	 * @throws ParseException Throws to signal a parsing error. In such a case parsing is halted.
	 */
	protected abstract void parseStdOut(InternalBufferedReader stdout) throws IOException, ParseException;

	/**
	 * Method for parsing standard error channel.
	 * @param stderr
	 * @throws IOException
	 * @throws ParseException Throws to signal a parsing error. In such a case parsing is halted.
	 */
	protected void parseStdErr(InternalBufferedReader stderr) throws IOException, ParseException
	{
		StringBuffer message = new StringBuffer(512);

		// read as much as you can
		String read;
		// Reads from the stdErr field, not from the parameter. The count logged below comes from
		// the parameter's reader, so the two readers must be the same object.
		while ((read= stdErr.readLine()) != null) {
			// Lines are joined without separators, so the message loses its line breaks.
			message.append(read);
		}
		errorMessage = message.toString();
		
		log.debug("A "+ stderr.getLineNumber() + " have been read from standard error stream");		
	}
	
	private Logger log = null;
	private ScriptRuntime myScriptRuntime = null;

	public ScriptRuntime getScriptRuntime() 
	{
		return myScriptRuntime;
	}
	
	public AbstractRuntimeParser(ScriptRuntime scriptRuntime) 
	{
		log = Logger.getInstance();
		myScriptRuntime = scriptRuntime;
	}

	/**
	 * Executes the runtime and parses it's output
	 * @throws ParseException Throws when an error occurss while reading or parsing
	 * @throws CollectorException Throws when an error occurrs while starting the process
	 */
	public void runAndParse() throws ParseException, CollectorException
	{
		try {
			myScriptRuntime.start();
			stdOut = new InternalBufferedReader(this, myScriptRuntime.getProcess().getInputStream());
			stdErr = new InternalBufferedReader(this, myScriptRuntime.getProcess().getErrorStream());
			
			// Both channels are read at once, so the process cannot block on a full pipe.
			parseStdOutAndStdErr();
			
			stdOut.close();
			stdErr.close();
			// join is reached only after both streams hit end of file. A timeout set on the runtime
			// stops the process when it runs out, which ends both reads.
			myScriptRuntime.join();
		}
		catch (IOException e) {
			ParseException pe = new ParseException("An IOException occured during parsing: " + e.toString());
			log.error(pe);
			throw pe;
		}
		finally {
			release();
		}
	}

	public void runAndParse(String charsetName) throws ParseException, CollectorException
	{
		try {
			myScriptRuntime.start();
			stdOut = new InternalBufferedReader(this, myScriptRuntime.getProcess().getInputStream(), charsetName);
			stdErr = new InternalBufferedReader(this, myScriptRuntime.getProcess().getErrorStream(), charsetName);
			
			parseStdOutAndStdErr();
			
			stdOut.close();
			stdErr.close();
			myScriptRuntime.join();
		}
		catch (IOException e) {
			ParseException pe = new ParseException("An IOException occured during parsing: " + e.toString());
			log.error(pe);
			throw pe;
		}
		finally {
			release();
		}
	}

	/**
	 * Parses standard error on a thread of its own while standard output is parsed on this one.
	 */
	private void parseStdOutAndStdErr() throws IOException, ParseException
	{
		FutureTask<Object> stdErrParsing = new FutureTask<Object>(new Callable<Object>() {
			public Object call() throws IOException, ParseException
			{
				parseStdErr(stdErr);
				return null;
			}
		});
		new Thread(stdErrParsing).start();
		parseStdOut(stdOut);
		try {
			stdErrParsing.get();
		}
		catch (InterruptedException e) {
			throw new IOException(e);
		}
		catch (ExecutionException e) {
			if (e.getCause() instanceof ParseException) throw (ParseException) e.getCause();
			if (e.getCause() instanceof IOException) throw (IOException) e.getCause();
			throw new RuntimeException(e.getCause());
		}
	}

	/**
	 * Stops the process if a failure left it running, which also ends the read of standard error,
	 * and closes both readers. After a clean run there is nothing left to do.
	 */
	private void release()
	{
		try {
			if (myScriptRuntime.getProcess() != null) myScriptRuntime.getProcess().destroy();
			if (stdOut != null) stdOut.close();
			if (stdErr != null) stdErr.close();
		}
		catch (IOException e) {
			log.error(e);
		}
	}
	
	/**
	 * Returns the text read from the standard error channel of the invoked program.
	 * @return
	 */
	public String getErrorMessage() 
	{
		return errorMessage;
	}

	/**
	 * Divides the string into key and value.
	 * @param text
	 * @param delimetr
	 * @return
	 */
	public static String getKey(String text, String delimetr)
	{
		String key = null;

		// With a limit of 2, everything after the first field, including further delimiters, ends
		// up in the value.
		String[] tokens = AbstractRuntimeParser.splitString(text, delimetr, 2);

		// Returns null for input with no tokens, and for a leading delimiter, which makes tokens[0]
		// null.
		if(tokens.length==0 || tokens[0]==null)
		{
			return null;
		}

		key = tokens[0].trim();

		return key;
	}

	/**
	 * Divides the string into key and value.
	 * @param text
	 * @param delimetr
	 * @return
	 */
	public static String getValue(String text, String delimetr)
	{
		String value = null;

		String[] tokens = AbstractRuntimeParser.splitString(text, delimetr, 2);

		// Returns null when no delimiter is present. When the value part is empty, tokens[1] can
		// be null and trim() throws.
		if(tokens.length<2)
		{
			return null;
		}

		value = tokens[1].trim();

		return value;
	}

	/**
	 * returns a string array coresponding to subsequent words in the input line
	 * @param text
	 * @param delimetr
	 * @return
	 */
	public static String[] getRow(String text, String delimetr)
	{
		return AbstractRuntimeParser.splitString(text, delimetr, 0);

	}

	/**
	 * Splits on a single delimiter string. Unlike plain StringTokenizer, two adjacent delimiters
	 * or a leading delimiter yield a null field, so empty columns keep their position. With n > 0
	 * at most n fields are produced, and the last one holds the rest of the line. For example,
	 * splitString("a::b", ":", 0) gives {"a", null, "b"}, and with n = 2 it gives {"a", ":b"}.
	 */
	private static String[] splitString(String str, String matchStr, int n)
	{
		StringTokenizer textTokens = new StringTokenizer(str,matchStr,true);

		ArrayList<String> tokens = new ArrayList<String>();

		//number of input fields in the current row
		int count=0;
		boolean prevDel=true;

		String actToken=null;

		while(textTokens.hasMoreTokens())
		{
			// Once n-1 fields are collected, nextToken("") switches the delimiter set to empty, so
			// the whole remainder comes back as one token. Only a single leading delimiter is then
			// stripped from it.
			if(n!=0&&count>=n-1)
			{
				actToken = textTokens.nextToken("");
				// The equality test assumes matchStr is a single character. With a multi-character
				// delimiter StringTokenizer returns each character as a separate token.
				if (actToken.indexOf(matchStr)==0) actToken=actToken.substring(matchStr.length());
				tokens.add(actToken);
				continue;
			}
			else
			{
				actToken = textTokens.nextToken();
			}
			// The tokenizer was built with returnDelims=true, so delimiters come back as tokens. A
			// delimiter token right after another delimiter, or at the start, marks an empty
			// field.
			if(actToken.equals(matchStr))
			{
				if(prevDel)
				{
					tokens.add(null);
					count++;
				}
				else
				{
					prevDel=true;
				}
			}
			else
			{
				prevDel=false;
			}
			if(!prevDel)
			{
				count++;
				tokens.add(actToken);
			}
		}

		String[] result;
		result= new String[tokens.size()];

		for(int j=0;j<result.length;j++)
		{
			result[j]=tokens.get(j);
		}

		return result;
	}
}

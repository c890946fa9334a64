// Stand-in for the collector host framework (com.ibm.jac), which cannot be had here. Written from
// its callers in this project only: one table's result, its rows or an error.
package com.ibm.jac;

import java.util.Vector;

public class Message
{
	private final String tableName;
	private final Vector dataVector = new Vector();
	private String errorCode = null;
	private String errorText = null;

	public Message(String tableName)
	{
		this.tableName = tableName;
	}

	public String getTableName()
	{
		return tableName;
	}

	/**
	 * The first row holds the column names, the data rows follow.
	 */
	public Vector getDataVector()
	{
		return dataVector;
	}

	/**
	 * Makes this message an error for its table instead of rows.
	 */
	public void setError(String code, String text)
	{
		errorCode = code;
		errorText = text;
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public String getErrorText()
	{
		return errorText;
	}
}

// Stand-in for the collector host framework (com.ibm.jac), which cannot be had here. Written from
// its callers in this project only: the base class a collector extends and the tables it declares.
package com.ibm.jac;

import java.util.Vector;

public abstract class CollectorV2
{
	public abstract String[] getCompatibleOS();

	public abstract int getReleaseNumber();

	public abstract String getDescription();

	public abstract Vector getParameters();

	public abstract CollectorTable[] getTables();

	public abstract Message[] executeV2();

	/**
	 * A table the collector fills: its name and its columns in order.
	 */
	public static class CollectorTable
	{
		private final String name;
		private final Vector columns = new Vector();

		public CollectorTable(String name)
		{
			this.name = name;
		}

		public void addColumn(Column column)
		{
			columns.addElement(column);
		}

		public Vector getColumns()
		{
			return columns;
		}

		public String getName()
		{
			return name;
		}

		/**
		 * The host creates the column from its SQL type, size and constraint; this stand-in keeps
		 * only the name, the one part its callers read.
		 */
		public static class Column
		{
			private final String name;

			public Column(String name, int sqlType, int size)
			{
				this.name = name;
			}

			public Column(String name, int sqlType, int size, String constraint)
			{
				this(name, sqlType, size);
			}

			public String getName()
			{
				return name;
			}
		}
	}
}

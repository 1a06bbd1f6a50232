/*
 * An in-memory table of string rows. addRow checks each row's length and widens each column's
 * display size to its longest value, and every column reports type VARCHAR. next walks the rows in
 * insertion order. reset jumps the cursor to the end, so next returns false afterward instead of
 * starting over.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.ColumnSet;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.sql.Types;
import java.util.ArrayList;

public class RightNowRowSet implements ColumnSet
{
	private static String revision = "$Revision$";

	private ArrayList<String[]> rows = new ArrayList<String[]>();

	private int[] columnWidths;
	private String[] columnNames;
	private int cursor;
	private String[] currentRow;
	private RightNowErrorFactory logWriter;
	private int columnCount;


	RightNowRowSet(String[] columnNames, RightNowErrorFactory logWriter)
	{
		this.columnNames = columnNames;
		this.logWriter = logWriter;
		this.columnCount = columnNames.length;
		this.columnWidths = new int[this.columnCount];
	}

	public int getColumnCount()
	{

		return columnCount;
	}

	public int getColumnType(int ordinal)
	{
		return Types.VARCHAR;
	}

	public int getPrecision(int ordinal)
	{

		return 0;
	}

	public int getScale(int ordinal)
	{

		return 0;
	}

	public int getDisplaySize(int ordinal)
	{
		return columnWidths[ordinal];
	}

	public String getColumnName(int ordinal)
	{

		return columnNames[ordinal];
	}

	public boolean next() throws SchemaException
	{
		if (cursor >= rows.size())
			return false;

		currentRow = rows.get(cursor);
		cursor++;

		return true;
	}

	public Object getObject(int index) throws SchemaException
	{

		// Throws NullPointerException before the first next or after reset, since currentRow is
		// null then.
		return currentRow[index];
	}

	public void reset() throws SchemaException
	{
		// This does not rewind: the cursor moves past the last row, so every later next returns
		// false.
		cursor = rows.size();
		currentRow = null;

	}


	final void addRow(String[] values) throws SchemaException
	{
		// A row with the wrong number of values fails with error code 5 before any width changes.
		if (values.length != columnCount)
			throw ErrorFactory.errorForCode(5);

		for (int col = 0; col < columnCount; col++)
		{
			String value = values[col];

			if (value == null)
				continue;

			int len = value.length();
			// The width is the longest value seen, and null values are skipped. For example, "ab"
			// then "abcd" gives a width of 4.
			if (len >= columnWidths[col])
				columnWidths[col] = len;
		}

		// The caller's array is stored as given, so later changes to it show in the row set.
		rows.add(values);
	}

	final void applyMinimumWidths() throws SchemaException
	{
		for (int col = 0; col < columnCount; col++)
		{
			// Columns that held only nulls or empty strings still have width 0 and get 4. Call
			// this after the last addRow, because a later row only widens.
			if (columnWidths[col] == 0)
				columnWidths[col] = 4;
		}
	}


}

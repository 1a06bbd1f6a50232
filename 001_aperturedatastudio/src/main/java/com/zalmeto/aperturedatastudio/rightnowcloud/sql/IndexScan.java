package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;
import java.util.Comparator;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.index.IndexCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.index.IndexHit;

/**
 * An index on some columns: either over the rows a table holds (looked up by key), or over rows
 * added to it (walked in key order, wholly or from a start value).
 */
public class IndexScan
{
	final SchemaRef name;
	final int[] columns;
	final boolean unique;
	private final IndexedSource source;
	private final BaseStatement table;
	private final ArrayList<CursorRow> entries = new ArrayList<CursorRow>();
	private boolean sorted = true;

	IndexScan(DriverEnvironment environment, SchemaRef name, IndexedSource source, int[] columns, int[] lengths,
		boolean primary, boolean unique, boolean constraint, boolean forward, int[] strengths, Object types, boolean temp)
	{
		this.name = name;
		this.source = source;
		this.columns = columns == null ? new int[0] : columns;
		this.unique = unique;
		this.table = null;
	}

	IndexScan(BaseStatement table, int[] columns, boolean unique)
	{
		this.name = table.schemaRef;
		this.source = null;
		this.columns = columns == null ? new int[0] : columns;
		this.unique = unique;
		this.table = table;
	}

	private final Comparator<CursorRow> order = (a, b) -> compareKeys(a.getValues(), b.getValues());

	private int compareKeys(Object[] a, Object[] b)
	{
		for (int c : columns)
		{
			Object x = a[c], y = b[c];
			if (x == null || y == null)
			{
				if (x != y)
					return x == null ? -1 : 1;
				continue;
			}
			int r = Expression.compare(x, y);
			if (r != 0)
				return r;
		}
		return 0;
	}

	void addRow(CloudSession session, CursorRow row, int flags)
	{
		entries.add(row);
		sorted = false;
	}

	void reset(CloudSession session)
	{
		entries.clear();
		sorted = true;
	}

	private ArrayList<CursorRow> sortedEntries()
	{
		if (!sorted)
		{
			entries.sort(order);
			sorted = true;
		}
		return entries;
	}

	IndexCursor openFull(CloudSession session)
	{
		return new IndexCursor(sortedEntries());
	}

	/** Walks every entry; the caller stops at its end bound. */
	IndexCursor openRange(CloudSession session)
	{
		return openFull(session);
	}

	/** Walks the entries whose first key column compares to the value as the operator says. */
	IndexCursor openFrom(int operator, Object value)
	{
		ArrayList<CursorRow> result = new ArrayList<CursorRow>();
		if (value != null && columns.length > 0)
			for (CursorRow row : sortedEntries())
			{
				Object key = row.getValues()[columns[0]];
				if (key != null && holds(operator, Expression.compare(key, value)))
					result.add(row);
			}
		return new IndexCursor(result);
	}

	private static boolean holds(int operator, int c)
	{
		switch (operator)
		{
			case 21: return c == 0;
			case 22: return c >= 0;
			case 23: return c > 0;
			case 24: return c < 0;
			case 25: return c <= 0;
			case 26: return c != 0;
			default: return true;
		}
	}

	/** The positions of the table's rows whose first key column compares to the value. */
	IndexHit lookup(CloudSession session, Object value, int operator)
	{
		ArrayList<Integer> found = new ArrayList<Integer>();
		if (table != null && value != null)
		{
			int column = columns.length > 0 ? columns[0] : 0;
			for (int i = 0; i < table.rows.size(); i++)
			{
				Object[] row = table.rows.get(i);
				if (row != null && row[column] != null && holds(operator, Expression.compare(row[column], value)))
					found.add(i);
			}
		}
		int[] result = new int[found.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = found.get(i);
		return new IndexHit(result);
	}

	int getCount() { return columns.length; }

	String describeColumns()
	{
		StringBuilder b = new StringBuilder("index on columns");
		for (int c : columns)
			b.append(' ').append(c);
		return b.toString();
	}
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.IntKeyCache;

/**
 * A SELECT: its tables (joined by nested loops over the scans), condition, select list, GROUP BY,
 * HAVING and aggregates, DISTINCT, ORDER BY and row limits. A UNION chain continues in {@link #next}.
 */
public class Query
{
	/** The select list. */
	Expression[] items = new Expression[0];
	/** The names of the select list's columns. */
	String[] labels = new String[0];
	/** The tables of the FROM clause in join order. */
	BaseTableAccess[] tables = new BaseTableAccess[0];
	Expression condition;
	/** GROUP BY and HAVING; with them, or with aggregates in the select list, a row is made of each group. */
	Expression[] groupBy = new Expression[0];
	Expression having;
	/** The aggregates of the select list and HAVING, and the columns outside them. */
	private final ArrayList<Expression> aggregates = new ArrayList<Expression>();
	private final ArrayList<Expression> groupColumns = new ArrayList<Expression>();
	/** ORDER BY: positions in the select list, with descending flags. */
	int[] orderBy = new int[0];
	boolean[] descending = new boolean[0];
	boolean distinct;
	/** OFFSET and LIMIT of the query; 0 is no limit. */
	int offset;
	int rowLimit;
	/** The visible columns; the select list may carry hidden ORDER BY columns after them. */
	int columnLimit;
	ProtocolMessage.ResultColumns resultColumns;
	/** SELECT INTO: the table made from the rows. */
	AccessControl.Grant target;
	/** UNION chain and the queries of the blocks a view is made of. */
	Query next;
	Query[] parts;
	/** Text offsets of the view's SQL and the qualified names that replace them. */
	IntKeyCache replacements;

	/** Works out the result's column descriptions once the select list is resolved. */
	void resolve(CloudSession session) throws SchemaException
	{
		if (columnLimit == 0)
			columnLimit = items.length;
		aggregates.clear();
		groupColumns.clear();
		for (Expression e : items)
			collectGroupNodes(e);
		collectGroupNodes(having);
		resultColumns = new ProtocolMessage.ResultColumns(columnLimit);
		for (int i = 0; i < columnLimit; i++)
		{
			Expression e = items[i];
			String label = i < labels.length && labels[i] != null ? labels[i] : e.columnName != null ? e.columnName : "C" + (i + 1);
			resultColumns.labels[i] = label;
			resultColumns.names[i] = e.columnName != null ? e.columnName : label;
			resultColumns.tableNames[i] = e.tableName;
			resultColumns.schemaNames[i] = e.schemaName;
			resultColumns.types[i] = e.getType();
			resultColumns.typeNames[i] = e.getSqlType();
			if (e.kind == 2 && e.owner instanceof BaseTableAccess)
			{
				ColumnDef def = ((BaseTableAccess) e.owner).getColumn(e.columnIndex);
				resultColumns.sizes[i] = def.getLength();
				resultColumns.scales[i] = def.getScale();
				resultColumns.nullability[i] = def.isNullable() ? java.sql.ResultSetMetaData.columnNullable : java.sql.ResultSetMetaData.columnNoNulls;
			}
			else
				resultColumns.nullability[i] = java.sql.ResultSetMetaData.columnNullableUnknown;
		}
	}

	private void collectGroupNodes(Expression e)
	{
		if (e == null)
			return;
		if (e.kind >= 40 && e.kind <= 44)
			aggregates.add(e);
		else if (e.kind == 2)
			groupColumns.add(e);
		else
		{
			collectGroupNodes(e.left);
			collectGroupNodes(e.right);
			if (e.list != null)
				for (Expression item : e.list)
					collectGroupNodes(item);
		}
	}

	private boolean isGrouped()
	{
		return groupBy.length > 0 || having != null || !aggregates.isEmpty();
	}

	/** A group: the values of the columns outside the aggregates at its first row, and the aggregates' counts and values. */
	private final class Group
	{
		final Object[] columns = new Object[groupColumns.size()];
		final long[] counts = new long[aggregates.size()];
		final Object[] values = new Object[aggregates.size()];
	}

	private java.util.LinkedHashMap<List<Object>, Group> groups;

	/** Adds the current row to its group. */
	private void accumulate(CloudSession session) throws SchemaException
	{
		List<Object> key = new ArrayList<Object>();
		for (Expression e : groupBy)
			key.add(e.evaluate(session));
		Group g = groups.get(key);
		if (g == null)
		{
			groups.put(key, g = new Group());
			for (int i = 0; i < g.columns.length; i++)
				g.columns[i] = groupColumns.get(i).evaluate(session);
		}
		for (int i = 0; i < g.counts.length; i++)
		{
			Expression a = aggregates.get(i);
			Object v = a.left == null ? Boolean.TRUE : a.left.evaluate(session);
			if (v == null)
				continue;
			g.counts[i]++;
			if (a.kind == 41 || a.kind == 42)
				g.values[i] = g.values[i] == null ? Expression.toDecimal(v) : ((java.math.BigDecimal) g.values[i]).add(Expression.toDecimal(v));
			else if (a.kind != 40 && (g.values[i] == null || Expression.compare(v, g.values[i]) * (a.kind == 43 ? -1 : 1) > 0))
				g.values[i] = v;
		}
	}

	/** The rows of the groups that meet HAVING; one group of no rows when there is no GROUP BY. */
	private ArrayList<Object[]> groupRows(CloudSession session) throws SchemaException
	{
		if (groups.isEmpty() && groupBy.length == 0)
			groups.put(new ArrayList<Object>(), new Group());
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		try
		{
			for (Group g : groups.values())
			{
				for (int i = 0; i < g.counts.length; i++)
				{
					Expression a = aggregates.get(i);
					a.value = a.kind == 40 ? (Object) Long.valueOf(g.counts[i]) : a.kind == 42 && g.values[i] != null
						? ((java.math.BigDecimal) g.values[i]).divide(java.math.BigDecimal.valueOf(g.counts[i]), java.math.MathContext.DECIMAL64) : g.values[i];
				}
				// the columns outside the aggregates stand for their group's values
				for (int i = 0; i < g.columns.length; i++)
				{
					groupColumns.get(i).kind = 4;
					groupColumns.get(i).value = g.columns[i];
				}
				if (having == null || having.test(session))
					rows.add(project(session));
			}
		}
		finally
		{
			groups = null;
			for (Expression e : groupColumns)
				e.kind = 2;
		}
		return rows;
	}

	void collectStatements(ArrayList list)
	{
		for (BaseTableAccess t : tables)
			t.collectTables(list);
	}

	/** Rows are fetched in windows when the result is not sorted, made distinct or limited. */
	boolean isChunked()
	{
		return orderBy.length == 0 && !distinct && next == null;
	}

	/** The row limit a windowed fetch keeps to: the session's maximum rows, else the query's. */
	int computeChunk(CloudSession session, int maxRows)
	{
		if (rowLimit > 0 && (maxRows <= 0 || rowLimit < maxRows))
			return rowLimit;
		return maxRows;
	}

	private List<Object[]> pending;
	private int delivered;

	/** The first window of a windowed fetch. */
	ProtocolMessage fetchChunk(CloudSession session, int limit, int fetchSize) throws SchemaException
	{
		pending = collect(session, limit);
		delivered = 0;
		return executeWithLimit(session, fetchSize);
	}

	/** The next window of rows of a windowed fetch. */
	ProtocolMessage executeWithLimit(CloudSession session, int fetchSize) throws SchemaException
	{
		ProtocolMessage message = newResult();
		if (pending == null)
			return message;
		int end = fetchSize > 0 ? Math.min(pending.size(), delivered + fetchSize) : pending.size();
		for (; delivered < end; delivered++)
			message.add(pending.get(delivered));
		if (delivered >= pending.size())
			pending = null;
		return message;
	}

	/** Runs the query and gives all its rows, at most maxRows when that is positive. */
	ProtocolMessage execute(CloudSession session, int maxRows) throws SchemaException
	{
		ProtocolMessage message = newResult();
		for (Object[] row : collect(session, maxRows))
			message.add(row);
		return message;
	}

	private ProtocolMessage newResult()
	{
		ProtocolMessage message = new ProtocolMessage(ProtocolMessage.DATA, columnLimit);
		if (resultColumns != null)
			for (int i = 0; i < columnLimit; i++)
			{
				message.resultColumns.labels[i] = resultColumns.labels[i];
				message.resultColumns.names[i] = resultColumns.names[i];
				message.resultColumns.tableNames[i] = resultColumns.tableNames[i];
				message.resultColumns.schemaNames[i] = resultColumns.schemaNames[i];
				message.resultColumns.types[i] = resultColumns.types[i];
				message.resultColumns.typeNames[i] = resultColumns.typeNames[i];
				message.resultColumns.sizes[i] = resultColumns.sizes[i];
				message.resultColumns.scales[i] = resultColumns.scales[i];
				message.resultColumns.nullability[i] = resultColumns.nullability[i];
			}
		return message;
	}

	private List<Object[]> collect(CloudSession session, int maxRows) throws SchemaException
	{
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		boolean sorted = orderBy.length > 0;
		int limit = computeChunk(session, maxRows);
		boolean grouped = isGrouped();
		int wanted = sorted || distinct || grouped || limit <= 0 ? Integer.MAX_VALUE : limit + offset;
		if (grouped)
			groups = new java.util.LinkedHashMap<List<Object>, Group>();
		if (tables.length == 0)
		{
			if (condition == null || condition.test(session))
				add(session, rows);
		}
		else
			scan(session, 0, rows, wanted);
		if (grouped)
			rows = groupRows(session);
		for (Query q = next; q != null; q = q.next)
			rows.addAll(q.collect(session, 0));
		if (distinct || next != null)
		{
			HashSet<List<Object>> seen = new HashSet<List<Object>>();
			rows.removeIf(r -> !seen.add(java.util.Arrays.asList(java.util.Arrays.copyOf(r, columnLimit))));
		}
		if (sorted)
			rows.sort((a, b) ->
			{
				for (int k = 0; k < orderBy.length; k++)
				{
					Object x = a[orderBy[k]], y = b[orderBy[k]];
					int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expression.compare(x, y);
					if (c != 0)
						return descending[k] ? -c : c;
				}
				return 0;
			});
		int from = Math.min(offset, rows.size());
		int to = limit > 0 ? Math.min(rows.size(), from + limit) : rows.size();
		ArrayList<Object[]> result = new ArrayList<Object[]>(to - from);
		for (int i = from; i < to; i++)
			result.add(rows.get(i).length == columnLimit ? rows.get(i) : java.util.Arrays.copyOf(rows.get(i), columnLimit));
		return result;
	}

	/** Nested loops: each row of table i is joined with the rows of the tables after it. */
	private void scan(CloudSession session, int i, ArrayList<Object[]> rows, int wanted) throws SchemaException
	{
		BaseTableAccess t = tables[i];
		t.startScan(session, t);
		boolean more = t.hasRows(session);
		while (more && rows.size() < wanted)
		{
			if (i + 1 < tables.length)
				scan(session, i + 1, rows, wanted);
			else if (condition == null || condition.test(session))
				add(session, rows);
			more = t.hasNext(session);
		}
		t.closeCursor();
	}

	/** Takes the current row: into its group, or projected into the rows. */
	private void add(CloudSession session, ArrayList<Object[]> rows) throws SchemaException
	{
		if (groups != null)
			accumulate(session);
		else
			rows.add(project(session));
	}

	private Object[] project(CloudSession session) throws SchemaException
	{
		Object[] row = new Object[items.length];
		for (int c = 0; c < items.length; c++)
			row[c] = items[c].evaluate(session);
		return row;
	}

	void reset()
	{
		pending = null;
		for (BaseTableAccess t : tables)
			t.reset();
	}

	void close()
	{
		pending = null;
		for (BaseTableAccess t : tables)
			t.closeCursor();
	}
}

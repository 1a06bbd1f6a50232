package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.ResultReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ResourceWriter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.QueryBuilder;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;

import java.util.Arrays;

/**
 * The columns and current row values of a query's result. A reference result reads metadata, not
 * table columns, so it has column names but no columns.
 */
public abstract class ResultBase
{
	protected final QueryBuilder queryInfo;
	protected final String[] columnNames;
	protected final CassandraColumn[] columns;
	protected final int columnCount;
	protected final Object[] values;
	protected int rowLimit;

	protected ResultBase(QueryBuilder query, boolean isReference)
	{
		queryInfo = query;
		columnNames = query.getColumnNames().clone();
		ReferenceMetadata[] cols = query.getColumns();
		columns = isReference ? new CassandraColumn[0] : Arrays.copyOf(cols, cols.length, CassandraColumn[].class);
		columnCount = columns.length;
		values = new Object[columnCount];
	}

	final int getColumnNameCount()
	{
		return columnNames.length;
	}

	final int getGroupCount()
	{
		return queryInfo.getGroupCount();
	}

	/**
	 * @param limit the most rows to read, 0 for no limit
	 */
	final void setRowLimit(int limit)
	{
		rowLimit = limit;
	}

	/**
	 * @return a copy of the current row's values
	 */
	public Object[] getRow()
	{
		return values.clone();
	}

	final void appendColumns(StringBuilder sb)
	{
		sb.append(String.join(",", columnNames));
	}

	final void appendValues(StringBuilder sb)
	{
		for (Object value : values)
			sb.append(',').append(value);
	}

	public abstract ResultReader getChild(int index) throws DriverException;

	public abstract int getChildCount();

	public abstract Object getValue(String columnName, DataType type) throws DriverException;

	/**
	 * A result over metadata has no rows of its own.
	 */
	public boolean next() throws DriverException
	{
		return false;
	}

	public void close() throws DriverException
	{
	}

	public boolean hasMoreResults() throws DriverException
	{
		return false;
	}

	/**
	 * @return -1: a query result has no update count
	 */
	public long getUpdateCount() throws DriverException
	{
		return -1;
	}

	public ReferenceMetadata getMetadata()
	{
		return queryInfo.getSource().getReferenceMetadata();
	}
}

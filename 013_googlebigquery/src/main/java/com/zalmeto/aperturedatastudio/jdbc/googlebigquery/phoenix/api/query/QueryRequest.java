package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.LimitSpec;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Table;

/**
 * A query of a table: the columns to return, an optional filter and an optional row limit.
 */
public class QueryRequest {
	private final Table table;
	private final ColumnMeta[] columns;
	private final QueryExpression expression;
	private final LimitSpec limit;
	private final boolean internal;

	public QueryRequest(Table table, ColumnMeta[] columns, QueryExpression expression, LimitSpec limit, boolean internal) {
		this.table = table;
		this.columns = columns;
		this.expression = expression;
		this.limit = limit;
		this.internal = internal;
	}

	public Table getTableMeta() {
		return table;
	}

	public int getColumnCount() {
		return columns.length;
	}

	public ColumnMeta getColumn(int i) {
		return columns[i];
	}

	public QueryExpression getExpression() {
		return expression;
	}

	public LimitSpec getLimit() {
		return limit;
	}

	/**
	 * @return true for a query the driver runs for itself, which is not logged as a result
	 */
	public boolean isInternal() {
		return internal;
	}
}

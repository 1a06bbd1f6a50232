/*
 * Pairs one column's metadata with one value so that the pair can be printed as name=value text,
 * which ValueGroup joins into a line.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;

public class ColumnValue {

	private ColumnMetadata column;
	private Object value;

	public ColumnValue(ColumnMetadata column, Object value) {
		super();
		this.column = column;
		this.value = value;
	}

	public ColumnMetadata getColumn() {
		return column;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The name comes from the column's descriptor, and a null value prints as "null", as
	 * StringBuilder.append(Object) does.
	 */
	public void appendTo(StringBuilder buffer) {
		buffer.append(column.getDescriptor().getName());
		buffer.append("=");
		buffer.append(value);
	}

}

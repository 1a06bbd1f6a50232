package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;

/**
 * Object to hold a column and the resulting object value
 */
public class ColumnValue {
	private ColumnMetadata2 column;	// Column in use
	private Object value;			// Result data for the column

	public ColumnValue(ColumnMetadata2 column, Object value) {
		this.column = column;
		this.value = value;
	}

	public ColumnMetadata2 getColumn() {
		return this.column;
	}

	public Object getValue() {
		return this.value;
	}
	
	/**
	 * Writes name=value. column must be non-null, and a null value is written as "null".
	 */
	public void appendTo(StringBuilder builder) {
		builder.append(column.getColumn().getName());
		builder.append("=");
		builder.append(value);
	}
}

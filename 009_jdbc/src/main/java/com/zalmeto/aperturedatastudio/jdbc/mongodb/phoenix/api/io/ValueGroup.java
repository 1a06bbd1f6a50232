package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * Utility to hold a group of values from a single row of an object
 *
 */
public class ValueGroup {
	/**
	 * The head may be null, and values stays null when the head-only constructor is used.
	 */
	private ColumnValue head;						// The head value - can be null
	private ColumnValue[] values;					// A group of values for the object
	private SqlException exception;					// The error associated with the object.

	/**
	 * Creates a group of values without a head value
	 */
	public ValueGroup(ColumnValue[] values) {
		this.values = values;
	}

	public ValueGroup(ColumnValue head, ColumnValue[] values) {
		setHead(head);
		this.values = values;
	}

	public ValueGroup(ColumnValue head) {
		setHead(head);
	}

	public ColumnValue[] getValues() {
		return values;
	}

	public void setHead(ColumnValue head) {
		this.head = head;
	}

	public ColumnValue getHead() {
		return this.head;
	}
	
	/**
	 * The head comes first, then ";" before each value. Head a=1 with values [b=2] gives
	 * "a=1;b=2". Without a head the text starts with ";". Elements of values must be non-null.
	 */
	public void appendTo(StringBuilder builder) {
		if (head!=null) {
			head.appendTo(builder);
		}		
		if (values!=null) {
			for (int i = 0; i < values.length; i += 1) {
				ColumnValue value = values[i];
				builder.append(";");
				value.appendTo(builder);
			}
		}
	}

	/**
	 * The error is stored with the row's values for the caller to inspect.
	 */
	public void setException(SqlException exception) {
		this.exception = exception;
	}

	public SqlException getException() {
		return this.exception;
	}
}

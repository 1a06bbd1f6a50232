/*
 * Holds an optional head value, an optional array of further values and an error slot, and prints
 * them as one line of name=value pairs.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.SqlException;

public class ValueGroup {

	private ColumnValue head;
	private ColumnValue[] items;
	private SqlException sqlE;

	public ValueGroup(ColumnValue[] items) {
		super();
		this.items = items;
	}

	public ValueGroup(ColumnValue head, ColumnValue[] items) {
		super();
		setHead(head);
		this.items = items;
	}

	public ValueGroup(ColumnValue head) {
		super();
		setHead(head);
	}

	public ColumnValue[] getItems() {
		return items;
	}
	
	public void setHead(ColumnValue head) {
		this.head = head;
	}

	public ColumnValue getHead() {
		return head;
	}

	/**
	 * Each item is preceded by ";", so head a=1 with items b=2 and c=3 gives a=1;b=2;c=3, and with
	 * no head the text starts ";b=2". items may be null as a whole but must not hold null
	 * elements.
	 */
	public void appendTo(StringBuilder buffer) {
		if (head != null) {
			head.appendTo(buffer);
		}
		if (items != null) {
			for (int i=0; i<items.length; i++) {
				ColumnValue item = items[i];
				buffer.append(";");
				item.appendTo(buffer);
			}
		}
	}

	/**
	 * Only stores the exception; nothing in this class raises or reads it.
	 */
	public void setError(SqlException sqlE) {
		this.sqlE = sqlE;
	}

	public SqlException getError() {
		return sqlE;
	}
	
}

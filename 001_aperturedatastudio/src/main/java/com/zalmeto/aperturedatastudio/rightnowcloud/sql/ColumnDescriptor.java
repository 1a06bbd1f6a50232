package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** A column of a table as the system tables list it. */
public class ColumnDescriptor
{
	private final BaseStatement table;
	private final int column;

	ColumnDescriptor(BaseStatement table, int column)
	{
		this.table = table;
		this.column = column;
	}

	SchemaRef getTable() { return table.getSchemaRef(); }
	String getName() { return table.getColumn(column).info.name; }
	String getSchemaName() { SchemaRef s = table.getSchemaRef().schema; return s == null ? null : s.name; }
	int getType() { return table.getColumnType(column); }
	/** Identity columns count from 0 in steps of 1. */
	long getStartValue() { return 0; }
	long getIncrement() { return 1; }
}

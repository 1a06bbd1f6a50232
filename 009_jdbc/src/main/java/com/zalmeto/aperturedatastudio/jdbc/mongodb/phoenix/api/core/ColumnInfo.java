/*
 * Holds one column's name, type name, precision, nullability, default value and remarks, and
 * copies them into a row array; only the remarks can change after construction.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

public class ColumnInfo 
{
	private final String name;
	private final String typeName;
	private final int precision;
	private final String defaultValue;
	private final boolean nullable;
    private String remarks;

	public ColumnInfo(String name, String typeName, int precision,
			boolean nullable, String defaultValue, String remarks)
	{
		super();
		this.name = name;
		this.typeName = typeName;
		this.precision = precision;
		this.nullable = nullable;
		this.defaultValue = defaultValue;
		this.remarks = remarks;
	}

	/**
	 * Fills slots 0 to 6 of dst, so dst needs at least seven elements; slot 0 is the 1-based
	 * position, so index 0 gives 1.
	 */
	public void fillRow(int index, Object[] dst)
	{
		int i = 0;
		/*0*/dst[i++] = index+1;
		/*1*/dst[i++] = name;
		/*2*/dst[i++] = typeName;
		/*3*/dst[i++] = precision;
		/*4*/dst[i++] = nullable;
		/*5*/dst[i++] = defaultValue;
		/*6*/dst[i++] = remarks;
	}

	public String getName() {
		return name;
	}

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}

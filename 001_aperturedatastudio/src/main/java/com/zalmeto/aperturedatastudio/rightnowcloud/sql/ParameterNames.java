package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** The SQL type of the parameter being listed: its code, name and radix. */
public class ParameterNames
{
	private int type;

	void add(int type) { this.type = type; }

	/** The type code. */
	Object getNames() { return Integer.valueOf(type); }

	/** The type name. */
	Object getCount() { return SqlTypeNames.typeName(type); }

	/** The radix of a numeric type, null for others. */
	Object getSize()
	{
		switch (type)
		{
			case java.sql.Types.TINYINT: case java.sql.Types.SMALLINT: case java.sql.Types.INTEGER: case java.sql.Types.BIGINT:
			case java.sql.Types.DECIMAL: case java.sql.Types.NUMERIC:
				return Integer.valueOf(10);
			case java.sql.Types.REAL: case java.sql.Types.FLOAT: case java.sql.Types.DOUBLE:
				return Integer.valueOf(2);
			default:
				return null;
		}
	}
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A column of an engine table: its name, SQL type, size and scale, and the conversion of values
 * to a column type.
 */
public class ColumnDef
{
	/** The column's name; {@link #info} and {@link #column} both name it for their callers. */
	public static final class Name
	{
		public final String name;

		Name(String name)
		{
			this.name = name;
		}
	}

	public final Name info;
	public final Name column;
	private final int type;
	private final int length;
	private final int scale;
	private final boolean nullable;

	public ColumnDef(String name, int type, int length, int scale, boolean nullable)
	{
		this.info = new Name(name);
		this.column = info;
		this.type = type;
		this.length = length;
		this.scale = scale;
		this.nullable = nullable;
	}

	public int getType() { return type; }
	public int getScale() { return scale; }
	public int getLength() { return length; }
	public boolean isNullable() { return nullable; }

	/** The display width JDBC reports for the type. */
	public int getDisplaySize()
	{
		switch (type)
		{
			case Types.BIT: case Types.BOOLEAN: return 5;
			case Types.TINYINT: return 4;
			case Types.SMALLINT: return 6;
			case Types.INTEGER: return 11;
			case Types.BIGINT: return 20;
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return 23;
			case Types.DATE: return 10;
			case Types.TIME: return 8;
			case Types.TIMESTAMP: return 29;
			case Types.DECIMAL: case Types.NUMERIC: return length > 0 ? length + 2 : 40;
			default: return length > 0 ? length : Integer.MAX_VALUE;
		}
	}

	private static BigDecimal decimal(Object value)
	{
		return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
	}

	/** Converts a value to the Java class the SQL type is held in; null stays null. */
	public static Object convert(Object value, int type)
	{
		if (value == null)
			return null;
		try
		{
			switch (type)
			{
				case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
				case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB:
					return value.toString();
				case Types.BIT: case Types.BOOLEAN:
					if (value instanceof Boolean)
						return value;
					if (value instanceof Number)
						return Boolean.valueOf(((Number) value).intValue() != 0);
					return Boolean.valueOf("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
				case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
					return value instanceof Integer ? value : Integer.valueOf(decimal(value).intValueExact());
				case Types.BIGINT:
					return value instanceof Long ? value : Long.valueOf(decimal(value).longValueExact());
				case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
					return value instanceof Double ? value : Double.valueOf(decimal(value).doubleValue());
				case Types.DECIMAL: case Types.NUMERIC:
					return value instanceof BigDecimal ? value : decimal(value);
				case Types.DATE:
					return value instanceof java.sql.Date ? value : value instanceof java.util.Date
						? new java.sql.Date(((java.util.Date) value).getTime()) : java.sql.Date.valueOf(value.toString().trim());
				case Types.TIME:
					return value instanceof java.sql.Time ? value : value instanceof java.util.Date
						? new java.sql.Time(((java.util.Date) value).getTime()) : java.sql.Time.valueOf(value.toString().trim());
				case Types.TIMESTAMP:
					return value instanceof java.sql.Timestamp ? value : value instanceof java.util.Date
						? new java.sql.Timestamp(((java.util.Date) value).getTime()) : java.sql.Timestamp.valueOf(value.toString().trim());
				default:
					return value;
			}
		}
		catch (ArithmeticException | IllegalArgumentException e)
		{
			throw new IllegalArgumentException("value " + value + " does not convert to type " + SqlTypeNames.typeName(type), e);
		}
	}
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query.ValueSource;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * A WHERE-clause node as a table scan sees it: it can be pushed to the service's query, and its
 * literal side is read as the bound value of the pushed filter.
 */
public class Condition extends Expression implements ValueSource
{
	/** True when the condition refers to no table other than its owner. */
	boolean localOnly;
	/** Binding state of a parameter operand. */
	ParamInfo paramInfo = new ParamInfo();
	/** Constness of a function operand. */
	ValueInfo valueInfo = new ValueInfo();
	private long flags;

	static final class ParamInfo
	{
		boolean bound;
	}

	final class ValueInfo
	{
		boolean isConstant()
		{
			return constant;
		}
	}

	Condition(Expression other)
	{
		super(other);
		left = other.left == null ? null : new Condition(other.left);
		right = other.right == null ? null : new Condition(other.right);
		if (other instanceof Condition)
		{
			localOnly = ((Condition) other).localOnly;
			paramInfo.bound = ((Condition) other).paramInfo.bound;
			flags = ((Condition) other).flags;
		}
		else
		{
			if (kind == 7)
				flags = 1L << functionCode(columnName);
			paramInfo.bound = kind == 9 || kind == 3;
			localOnly = owner != null && (left == null || left.owner == null || left.owner == owner)
				&& (right == null || right.owner == null || right.owner == owner);
		}
	}

	Condition(int kind, Expression left, Expression right)
	{
		super(kind, left == null ? null : left instanceof Condition ? left : new Condition(left),
			right == null ? null : right instanceof Condition ? right : new Condition(right));
	}

	/** The condition as a table scan reads it: the same node when it already is one. */
	static Condition of(Expression e)
	{
		return e == null || e instanceof Condition ? (Condition) e : new Condition(e);
	}

	/**
	 * The filter operator of a pushed comparison: the operator code itself, which the service's
	 * query writer turns into its operator and which a column's filter flags must share (a column
	 * the service cannot filter has no flags).
	 */
	static int flagFor(int operator)
	{
		return operator;
	}

	boolean hasFlag(int flag)
	{
		return (flags & (1L << flag)) != 0;
	}

	/** The code of a function of the current time: 9 the date, 42 the timestamp, 7 any other. */
	static int functionCode(String name)
	{
		return "CURRENT_DATE".equals(name) ? 9 : "CURRENT_TIMESTAMP".equals(name) ? 42 : 7;
	}

	@Override
	Condition getLeft() { return (Condition) left; }

	@Override
	Condition getRight() { return (Condition) right; }

	/** The table a column operand belongs to. */
	MetadataContext getTable() { return owner; }

	char getEscapeChar() { return escapeChar; }

	boolean isComparison() { return constant; }

	/** A join condition: a column compared with a column of another table, usable as an index bound. */
	boolean isIndexable()
	{
		return kind >= 21 && kind <= 26 && left != null && left.kind == 2 && right != null && right.kind == 2
			&& right.owner != null && right.owner != left.owner;
	}

	/** A value the condition's table can be filtered with: constants, parameters and bound columns. */
	boolean isPushable()
	{
		return isPushable(this);
	}

	private static boolean isPushable(Expression e)
	{
		switch (e.kind)
		{
			case 1: case 4: case 9: case 3:
				return true;
			case 2:
				return e.owner != null;
			default:
				return (e.left == null || isPushable(e.left)) && (e.right == null || isPushable(e.right));
		}
	}

	/** Puts the column on the left, mirroring the comparison. */
	void normalize()
	{
		Expression t = left;
		left = right;
		right = t;
		switch (kind)
		{
			case 22: kind = 25; break;
			case 23: kind = 24; break;
			case 24: kind = 23; break;
			case 25: kind = 22; break;
			default: break;
		}
	}

	/** Marks this node as taken over by a pushed filter so that it is not evaluated again. */
	void consume()
	{
		kind = 4;
		value = Boolean.TRUE;
		constant = true;
		left = right = null;
	}

	// ---- ValueSource: the literal side of a pushed filter ----

	private CloudSession session(AbstractCloudAdapter adapter)
	{
		return adapter == null ? null : adapter.getConnection();
	}

	@Override
	public Object getValue(AbstractCloudAdapter adapter) throws SchemaException
	{
		return evaluate(session(adapter));
	}

	/** The value converted to the SQL type. */
	@Override
	public Object getValueAt(AbstractCloudAdapter adapter, int sqlType) throws SchemaException
	{
		return ColumnDef.convert(getValue(adapter), sqlType);
	}

	@Override
	public Object[] getValues(AbstractCloudAdapter adapter) throws SchemaException
	{
		if (list == null)
			return new Object[] { getValue(adapter) };
		Object[] values = new Object[list.length];
		for (int i = 0; i < list.length; i++)
			values[i] = list[i].evaluate(session(adapter));
		return values;
	}

	/** The values converted to the SQL type. */
	@Override
	public Object[] getValuesAt(AbstractCloudAdapter adapter, int sqlType) throws SchemaException
	{
		Object[] values = getValues(adapter);
		for (int i = 0; i < values.length; i++)
			values[i] = ColumnDef.convert(values[i], sqlType);
		return values;
	}

	/** True when the value is the function of the code (9 the current date, 42 the current timestamp). */
	@Override
	public boolean isNull(int code)
	{
		return kind == 7 && functionCode(columnName) == code;
	}

	@Override
	public int getCount()
	{
		return list == null ? 1 : list.length;
	}
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.math.BigDecimal;
import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * A node of a SQL expression tree. The operator codes are those the engine uses: 1 value,
 * 2 column, 4 constant, 5 value list, 7 function of the current time, 8 limit pair, 9 parameter, 10 negate, 11-15 arithmetic and concat,
 * 20 not, 21 equal, 22 greater-or-equal, 23 greater, 24 smaller, 25 smaller-or-equal,
 * 26 not equal, 27 like, 28 and, 29 or, 30 in, 34 is null, 40-44 aggregates (COUNT, SUM, AVG, MIN, MAX).
 */
public class Expression
{
	int kind;
	Expression left;
	Expression right;
	Object value;
	/** Of a copy of a parameter: the parameter marker of the statement, which the value is bound to. */
	private Expression parameter;
	Expression[] list;
	/** The operand a function or limit node applies to. */
	Expression operand;
	boolean negated;
	boolean constant;
	boolean reusable = true;
	int dataType = java.sql.Types.VARCHAR;
	String sqlType;
	String schemaName;
	String tableName;
	String columnName;
	MetadataContext owner;
	int columnIndex = -1;
	int bufferSlot = -1;
	char escapeChar;

	Expression(int kind, Object value)
	{
		this.kind = kind;
		this.value = value;
		this.constant = kind == 1 || kind == 4;
		if (value instanceof Number)
			dataType = value instanceof Integer ? java.sql.Types.INTEGER : java.sql.Types.NUMERIC;
	}

	Expression(int kind, Expression left, Expression right)
	{
		this.kind = kind;
		this.left = left;
		this.right = right;
		this.constant = (left == null || left.constant) && (right == null || right.constant);
		if (kind >= 20)
			dataType = java.sql.Types.BOOLEAN;
		else if (left != null)
			dataType = left.dataType;
	}

	Expression(Expression other)
	{
		kind = other.kind;
		left = other.left == null ? null : new Expression(other.left);
		right = other.right == null ? null : new Expression(other.right);
		parameter = other.kind == 9 ? (other.parameter != null ? other.parameter : other) : null;
		value = other.value;
		list = other.list;
		negated = other.negated;
		constant = other.constant;
		reusable = other.reusable;
		dataType = other.dataType;
		sqlType = other.sqlType;
		schemaName = other.schemaName;
		tableName = other.tableName;
		columnName = other.columnName;
		owner = other.owner;
		columnIndex = other.columnIndex;
		bufferSlot = other.bufferSlot;
		escapeChar = other.escapeChar;
	}

	/** ANDs two conditions; a null side drops out. */
	static Expression and(Expression a, Expression b)
	{
		if (a == null)
			return b;
		if (b == null)
			return a;
		return new Expression(28, a, b);
	}

	int getOperator() { return kind; }
	Expression getLeft() { return left; }
	Expression getRight() { return right; }
	Expression left() { return left; }
	Expression right() { return right; }
	int getColumnIndex() { return columnIndex; }
	MetadataContext getOwner() { return owner; }
	int getBufferSlot() { return bufferSlot < 0 ? columnIndex : bufferSlot; }
	int getType() { return dataType; }
	String getSqlType() { return sqlType != null ? sqlType : SqlTypeNames.typeName(dataType); }

	/** True for a column of the given table with the given name. */
	boolean matches(SchemaRef table, String column)
	{
		return kind == 2 && column.equals(columnName) && owner instanceof BaseTableAccess
			&& ((BaseTableAccess) owner).getStatement().getSchemaRef() == table;
	}

	/** The value converted to the SQL type. */
	Object resolve(CloudSession session, int type) throws SchemaException
	{
		return evaluate(session, type);
	}

	/** For a column: the table it belongs to. */
	SchemaRef getNextSchemaRef()
	{
		return owner instanceof BaseTableAccess ? ((BaseTableAccess) owner).getStatement().getSchemaRef() : null;
	}

	/** For a column: its name. */
	String getNextName()
	{
		return columnName;
	}

	/** Adds the equalities among the AND-ed terms of this condition. */
	void collectLinks(java.util.List<ReferenceLink> links)
	{
		if (kind == 28)
		{
			left.collectLinks(links);
			right.collectLinks(links);
		}
		else if (kind == 21 && !negated)
			links.add(new ReferenceLink(left, right));
	}

	/** Sets the value of a parameter marker. */
	void bind(Object value)
	{
		this.value = value;
	}

	/** Drops the links this node holds so that it can no longer be evaluated. */
	void release()
	{
		if (left != null)
			left.release();
		if (right != null)
			right.release();
		owner = null;
		reusable = false;
	}

	/** Gives a copy that no longer refers to a table; the original is released. */
	Expression detach()
	{
		Expression copy = new Expression(this);
		release();
		return copy;
	}

	/** Binds the column references of the given table to it. */
	void attachTo(MetadataContext table)
	{
		if (left != null)
			left.attachTo(table);
		if (right != null)
			right.attachTo(table);
		if (kind == 2 && owner == null)
		{
			int index = table.getColumnIndex(schemaName, tableName, columnName);
			if (index >= 0)
			{
				owner = table;
				columnIndex = index;
				table.markColumnUsed(index);
			}
		}
	}

	/** Unbinds the column references that point at the given table. */
	void detachFrom(MetadataContext table)
	{
		if (left != null)
			left.detachFrom(table);
		if (right != null)
			right.detachFrom(table);
		if (owner == table)
		{
			owner = null;
			columnIndex = -1;
		}
	}

	/** Points the column references of this tree at another table of the same shape. */
	void replaceTable(MetadataContext table)
	{
		if (left != null)
			left.replaceTable(table);
		if (right != null)
			right.replaceTable(table);
		if (kind == 2 && owner != null)
			owner = table;
	}

	/** Collects the equality joins between columns of two tables. */
	void collectEdges(CloudSession session, ArrayList<JoinEdge> edges, MetadataContext table, int pass)
	{
		if (kind == 28)
		{
			if (left != null)
				left.collectEdges(session, edges, table, pass);
			if (right != null)
				right.collectEdges(session, edges, table, pass);
		}
		else if (kind == 21 && left != null && right != null && left.kind == 2 && right.kind == 2
			&& left.owner != null && right.owner != null && left.owner != right.owner)
		{
			edges.add(new JoinEdge(left.owner, right.owner, left.columnIndex, right.columnIndex, pass));
		}
	}

	void collect(CloudSession session, ArrayList<JoinEdge> edges, MetadataContext table, int tableIndex)
	{
		collectEdges(session, edges, table, tableIndex);
	}

	/** The value of this expression for the current rows. */
	Object evaluate(CloudSession session) throws SchemaException
	{
		switch (kind)
		{
			case 9:
				return parameter != null ? parameter.value : value;
			case 1:
			case 4:
				return value;
			case 2:
				return owner == null ? null : owner.getValue(columnIndex);
			case 7:
				return "CURRENT_DATE".equals(columnName) ? new java.sql.Date(System.currentTimeMillis())
					: new java.sql.Timestamp(System.currentTimeMillis());
			case 10:
			{
				Object v = left.evaluate(session);
				return v == null ? null : toDecimal(v).negate();
			}
			case 11:
			case 12:
			case 13:
			case 14:
			{
				Object a = left.evaluate(session);
				Object b = right.evaluate(session);
				if (a == null || b == null)
					return null;
				BigDecimal x = toDecimal(a), y = toDecimal(b);
				switch (kind)
				{
					case 11: return x.add(y);
					case 12: return x.subtract(y);
					case 13: return x.multiply(y);
					default: return x.divide(y, java.math.MathContext.DECIMAL64);
				}
			}
			case 15:
			{
				Object a = left.evaluate(session);
				Object b = right.evaluate(session);
				return a == null || b == null ? null : a.toString() + b.toString();
			}
			case 40: case 41: case 42: case 43: case 44:
				// the aggregate of the current group, set by the query
				return value;
			default:
				return test(session) ? Boolean.TRUE : Boolean.FALSE;
		}
	}

	/** The value converted to the given SQL type. */
	Object evaluate(CloudSession session, int type) throws SchemaException
	{
		return ColumnDef.convert(evaluate(session), type);
	}

	/** True when the condition holds for the current rows (unknown counts as false). */
	boolean test(CloudSession session) throws SchemaException
	{
		Boolean b = truth(session);
		return b != null && b.booleanValue();
	}

	boolean matches(CloudSession session) throws SchemaException
	{
		return test(session);
	}

	private Boolean truth(CloudSession session) throws SchemaException
	{
		Boolean result;
		switch (kind)
		{
			case 28:
			{
				Boolean a = left.truth(session);
				if (Boolean.FALSE.equals(a))
					return Boolean.FALSE;
				Boolean b = right.truth(session);
				result = Boolean.FALSE.equals(b) ? Boolean.FALSE : (a == null || b == null ? null : Boolean.TRUE);
				break;
			}
			case 29:
			{
				Boolean a = left.truth(session);
				if (Boolean.TRUE.equals(a))
					return Boolean.TRUE;
				Boolean b = right.truth(session);
				result = Boolean.TRUE.equals(b) ? Boolean.TRUE : (a == null || b == null ? null : Boolean.FALSE);
				break;
			}
			case 20:
			{
				Boolean a = left.truth(session);
				result = a == null ? null : Boolean.valueOf(!a.booleanValue());
				break;
			}
			case 34:
				result = Boolean.valueOf(left.evaluate(session) == null);
				break;
			case 21: case 22: case 23: case 24: case 25: case 26:
			{
				Object a = left.evaluate(session);
				Object b = right.evaluate(session);
				if (a == null || b == null)
					return null;
				int c = compare(a, b);
				switch (kind)
				{
					case 21: result = c == 0; break;
					case 22: result = c >= 0; break;
					case 23: result = c > 0; break;
					case 24: result = c < 0; break;
					case 25: result = c <= 0; break;
					default: result = c != 0; break;
				}
				break;
			}
			case 27:
			{
				Object a = left.evaluate(session);
				Object b = right.evaluate(session);
				if (a == null || b == null)
					return null;
				result = Boolean.valueOf(like(a.toString(), b.toString(), escapeChar));
				break;
			}
			case 30:
			{
				Object a = left.evaluate(session);
				if (a == null)
					return null;
				result = Boolean.FALSE;
				Expression[] items = list != null ? list : right != null && right.list != null ? right.list : new Expression[0];
				for (Expression item : items)
				{
					Object b = item.evaluate(session);
					if (b != null && compare(a, b) == 0)
					{
						result = Boolean.TRUE;
						break;
					}
				}
				break;
			}
			default:
			{
				Object v = evaluate(session);
				if (v == null)
					return null;
				result = v instanceof Boolean ? (Boolean) v : Boolean.valueOf(!"0".equals(v.toString()) && !"false".equalsIgnoreCase(v.toString()));
			}
		}
		return negated && result != null ? Boolean.valueOf(!result.booleanValue()) : result;
	}

	static BigDecimal toDecimal(Object v)
	{
		return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compare(Object a, Object b)
	{
		if (a instanceof Number && b instanceof Number)
			return toDecimal(a).compareTo(toDecimal(b));
		if (a instanceof Number || b instanceof Number)
		{
			try
			{
				return toDecimal(a).compareTo(toDecimal(b));
			}
			catch (NumberFormatException e)
			{
				return a.toString().compareTo(b.toString());
			}
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable)
			return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}

	/** SQL LIKE: % any run, _ one character, escape as given (0 for none). */
	static boolean like(String s, String pattern, char escape)
	{
		StringBuilder re = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++)
		{
			char c = pattern.charAt(i);
			if (escape != 0 && c == escape && i + 1 < pattern.length())
				re.append(java.util.regex.Pattern.quote(String.valueOf(pattern.charAt(++i))));
			else if (c == '%')
				re.append(".*");
			else if (c == '_')
				re.append('.');
			else
				re.append(java.util.regex.Pattern.quote(String.valueOf(c)));
		}
		return java.util.regex.Pattern.compile(re.toString(), java.util.regex.Pattern.DOTALL).matcher(s).matches();
	}

	String describe(CloudSession session)
	{
		return toDebugString(session);
	}

	String toDebugString(CloudSession session)
	{
		switch (kind)
		{
			case 1: case 4: case 9:
				return String.valueOf(value);
			case 2:
				return (tableName == null ? "" : tableName + ".") + columnName;
			default:
				return "(" + kind + (left == null ? "" : " " + left.toDebugString(session))
					+ (right == null ? "" : " " + right.toDebugString(session)) + ")";
		}
	}

	@Override
	public String toString()
	{
		return toDebugString(null);
	}
}

package com.zalmeto.aperturedatastudio.cassandracloud.sql;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.MetaSession;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ReferenceMetadata;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Comparison;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.ConditionList;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Expression;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.InList;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.Literal;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.query.QueryVisitor;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.BinaryType;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.BlobValue;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.CharacterType;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DataType;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.DateValue;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.NumericType;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.types.TimestampValue;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.List;

/**
 * A node of a parsed SQL expression, evaluated on a row of the statement's tables (their columns
 * side by side) with the statement's parameters; an aggregate reads the rows of its group. A
 * comparison or IN list of a column with values is also an adapter query node, so that the
 * adapter can push it down.
 */
public abstract class SqlNode implements Expression
{
	public abstract Object eval(Object[] row, Object[] params, List<Object[]> group);

	@Override
	public void accept(QueryVisitor visitor)
	{
	}

	@Override
	public int getKind()
	{
		return 0;
	}

	@Override
	public ReferenceMetadata getReference()
	{
		return null;
	}

	@Override
	public boolean isBound(MetaSession session)
	{
		return false;
	}

	/** True if the node holds an aggregate. */
	boolean isAggregate()
	{
		return false;
	}

	/** A column of one of the statement's tables. */
	public static class Ref extends SqlNode implements Literal
	{
		final String qualifier;
		final String name;
		int table;
		int index;
		CassandraColumn column;

		Ref(String qualifier, String name)
		{
			this.qualifier = qualifier;
			this.name = name;
		}

		@Override
		public Object eval(Object[] row, Object[] params, List<Object[]> group)
		{
			return row[index];
		}

		@Override
		public void accept(QueryVisitor visitor)
		{
			visitor.visitLiteral(this);
		}

		@Override
		public ReferenceMetadata getReference()
		{
			return column;
		}
	}

	/** A literal, or the parameter with the given number when param is 0 or more. */
	public static class Value extends SqlNode
	{
		final Object value;
		final int param;

		Value(Object value, int param)
		{
			this.value = value;
			this.param = param;
		}

		@Override
		public Object eval(Object[] row, Object[] params, List<Object[]> group)
		{
			return param < 0 ? value : params[param];
		}

		@Override
		public boolean isBound(MetaSession session)
		{
			return param >= 0;
		}
	}

	/** left op right; kinds 21 =, 22 >=, 23 >, 24 <, 25 <=, and 26 for <>, which CQL lacks. */
	public static class Compare extends SqlNode implements Comparison
	{
		final int kind;
		final SqlNode left;
		final SqlNode right;

		Compare(int kind, SqlNode left, SqlNode right)
		{
			this.kind = kind;
			this.left = left;
			this.right = right;
		}

		@Override
		public Object eval(Object[] row, Object[] params, List<Object[]> group)
		{
			Integer c = compare(left.eval(row, params, group), right.eval(row, params, group));
			return c == null ? null : kind == 21 ? c == 0 : kind == 22 ? c >= 0 : kind == 23 ? c > 0
				: kind == 24 ? c < 0 : kind == 25 ? c <= 0 : c != 0;
		}

		@Override
		public void accept(QueryVisitor visitor)
		{
			visitor.visitComparison(this);
		}

		@Override
		public int getKind()
		{
			return kind;
		}

		@Override
		public ReferenceMetadata getReference()
		{
			return left.getReference();
		}

		@Override
		public boolean isBound(MetaSession session)
		{
			return right.isBound(session);
		}

		@Override
		public Expression getLeft()
		{
			return left;
		}

		@Override
		public Object valueFor(MetaSession session, DataType type)
		{
			return convert(right.eval(null, null, null), type);
		}

		@Override
		boolean isAggregate()
		{
			return left.isAggregate() || right.isAggregate();
		}
	}

	/** left [NOT] IN (values). */
	public static class In extends SqlNode implements InList
	{
		final SqlNode left;
		final List<SqlNode> values;
		final boolean not;

		In(SqlNode left, List<SqlNode> values, boolean not)
		{
			this.left = left;
			this.values = values;
			this.not = not;
		}

		@Override
		public Object eval(Object[] row, Object[] params, List<Object[]> group)
		{
			Object v = left.eval(row, params, group);
			Boolean found = false;
			for (SqlNode n : values)
			{
				Integer c = compare(v, n.eval(row, params, group));
				if (c == null)
					found = null;
				else if (c == 0)
					return !not;
			}
			return found == null ? null : not;
		}

		@Override
		public void accept(QueryVisitor visitor)
		{
			visitor.visitInList(this);
		}

		@Override
		public int getKind()
		{
			return not ? 0 : 30;
		}

		@Override
		public ReferenceMetadata getReference()
		{
			return left.getReference();
		}

		@Override
		public boolean isBound(MetaSession session)
		{
			return values.stream().anyMatch(v -> v.isBound(session));
		}

		@Override
		public Expression getLeft()
		{
			return left;
		}

		@Override
		public Object[] values(MetaSession session, DataType type)
		{
			return values.stream().map(v -> convert(v.eval(null, null, null), type)).toArray();
		}
	}

	/** Conditions joined by AND; as a WHERE clause, the conditions the adapter may push down. */
	public static class And extends SqlNode implements ConditionList
	{
		final List<SqlNode> items;

		And(List<SqlNode> items)
		{
			this.items = items;
		}

		@Override
		public Object eval(Object[] row, Object[] params, List<Object[]> group)
		{
			Boolean result = true;
			for (SqlNode n : items)
			{
				Object v = n.eval(row, params, group);
				if (Boolean.FALSE.equals(v))
					return false;
				if (v == null)
					result = null;
			}
			return result;
		}

		@Override
		public void accept(QueryVisitor visitor)
		{
			visitor.renderWhere(this);
		}

		@Override
		public int size()
		{
			return items.size();
		}

		@Override
		public Expression get(int index)
		{
			return items.get(index);
		}
	}

	/** OR, NOT, LIKE, IS NULL, arithmetic, || and the aggregates. */
	public static class Op extends SqlNode
	{
		final String op;
		final SqlNode[] args;

		Op(String op, SqlNode... args)
		{
			this.op = op;
			this.args = args;
		}

		@Override
		boolean isAggregate()
		{
			if (op.matches("COUNT|SUM|MIN|MAX|AVG"))
				return true;
			for (SqlNode a : args)
				if (a != null && a.isAggregate())
					return true;
			return false;
		}

		@Override
		public Object eval(Object[] row, Object[] params, List<Object[]> group)
		{
			if (op.matches("COUNT|SUM|MIN|MAX|AVG"))
			{
				long count = 0;
				Object result = null;
				for (Object[] r : group)
				{
					Object v = args[0] == null ? Boolean.TRUE : args[0].eval(r, params, null);
					if (v == null)
						continue;
					count++;
					if (op.equals("SUM") || op.equals("AVG"))
						result = result == null ? decimal(v) : ((BigDecimal) result).add(decimal(v));
					else if (op.equals("MIN") || op.equals("MAX"))
						result = result == null || (compare(v, result) < 0) == op.equals("MIN") ? v : result;
				}
				return op.equals("COUNT") ? (Object) count : op.equals("AVG") && result != null
					? ((BigDecimal) result).divide(BigDecimal.valueOf(count), 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros() : result;
			}
			Object a = args[0].eval(row, params, group);
			switch (op)
			{
			case "NOT":
				return a == null ? null : !(Boolean) a;
			case "ISNULL":
				return a == null;
			case "OR":
				Object b = args[1].eval(row, params, group);
				return Boolean.TRUE.equals(a) || Boolean.TRUE.equals(b) ? Boolean.TRUE : a == null || b == null ? null : false;
			case "NEG":
				return a == null ? null : decimal(a).negate();
			}
			Object b = args[1].eval(row, params, group);
			if (a == null || b == null)
				return null;
			switch (op)
			{
			case "LIKE":
				return like(text(a), text(b));
			case "||":
				return text(a) + text(b);
			case "+":
				return decimal(a).add(decimal(b));
			case "-":
				return decimal(a).subtract(decimal(b));
			case "*":
				return decimal(a).multiply(decimal(b));
			default:
				return decimal(a).divide(decimal(b), 10, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
			}
		}
	}

	/**
	 * A LIKE match: % any run of characters, _ any one character.
	 */
	public static boolean like(String value, String pattern)
	{
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray())
			regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
		return value.matches("(?s)" + regex);
	}

	/**
	 * A value as a JDBC caller takes it: the driver's own timestamp, date, time and binary values
	 * become java.sql.Timestamp, Date, Time and byte[].
	 */
	public static Object jdbc(Object v)
	{
		if (v instanceof TimestampValue)
			return ((TimestampValue) v).toTimestamp();
		if (v instanceof DateValue)
			return ((DateValue) v).toDate();
		if (v instanceof TimeValue)
			return java.sql.Time.valueOf(java.time.LocalTime.parse(v.toString()));
		if (v instanceof BlobValue)
			return ((BlobValue) v).getBytes();
		return v;
	}

	static String text(Object v)
	{
		return String.valueOf(jdbc(v));
	}

	static BigDecimal decimal(Object v)
	{
		v = jdbc(v);
		return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	/**
	 * Orders two values: numbers by value, dates and times by instant (text read as one), the rest
	 * as text; null if either is null.
	 */
	static Integer compare(Object a, Object b)
	{
		a = jdbc(a);
		b = jdbc(b);
		if (a == null || b == null)
			return null;
		if (a instanceof Number && b instanceof Number)
			return decimal(a).compareTo(decimal(b));
		if (a instanceof java.util.Date || b instanceof java.util.Date)
			return Long.compare(instant(a), instant(b));
		if (a instanceof Boolean || b instanceof Boolean)
			return Boolean.compare(Boolean.parseBoolean(a.toString()), Boolean.parseBoolean(b.toString()));
		return a.toString().compareTo(b.toString());
	}

	private static long instant(Object v)
	{
		if (v instanceof java.util.Date)
			return ((java.util.Date) v).getTime();
		String s = v.toString().trim();
		return s.length() <= 10 ? java.sql.Date.valueOf(s).getTime()
			: java.sql.Timestamp.valueOf(s.replace('T', ' ')).getTime();
	}

	/**
	 * A value in the form of a column's type, as the adapter writes it into CQL: text for a
	 * character type, a number for a numeric one, a date from text for a date or timestamp.
	 */
	public static Object convert(Object v, DataType type)
	{
		v = jdbc(v);
		if (v == null || type == null)
			return v;
		if (type instanceof CharacterType && !(v instanceof String))
			return v.toString();
		if (type instanceof NumericType && v instanceof String)
			return new BigDecimal(((String) v).trim());
		if ((type.jdbcType == Types.DATE || type.jdbcType == Types.TIMESTAMP) && !(v instanceof java.util.Date))
			return type.jdbcType == Types.DATE ? new java.sql.Date(instant(v)) : new java.sql.Timestamp(instant(v));
		return v;
	}
}

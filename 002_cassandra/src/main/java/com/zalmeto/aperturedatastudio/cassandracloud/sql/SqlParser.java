package com.zalmeto.aperturedatastudio.cassandracloud.sql;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraTable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the SQL the layer runs: SELECT (DISTINCT, joins, WHERE, GROUP BY, HAVING, ORDER BY,
 * LIMIT/OFFSET), INSERT, UPDATE, DELETE, and the native escape {native cql}, whose CQL goes to
 * the node as written. Names are case-insensitive unless double-quoted; ? is a parameter.
 */
public class SqlParser
{
	private static final Pattern TOKEN = Pattern.compile(
		"\\s*(?:(\"(?:[^\"]|\"\")*\")|('(?:[^']|'')*')|(\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?|\\.\\d+)|([A-Za-z_][A-Za-z0-9_$]*)|(<>|!=|<=|>=|\\|\\||.))");
	private static final Pattern NATIVE = Pattern.compile("(?is)\\s*\\{\\s*native\\s+(.*)\\}\\s*;?\\s*");

	/** A table of a statement, with its alias and, for a join, its kind and condition. */
	public static class TableName
	{
		String schema;
		String name;
		String alias;
		String join;
		SqlNode on;
		CassandraTable table;
		int offset;
	}

	/** An item of a select list: an expression, or all columns (of one table, for t.*). */
	static class Item
	{
		SqlNode expr;
		String alias;
		boolean star;
		String starTable;
	}

	public abstract static class Statement
	{
		int paramCount;

		public int getParamCount()
		{
			return paramCount;
		}
	}

	public static class Select extends Statement
	{
		boolean distinct;
		final List<Item> items = new ArrayList<>();
		final List<TableName> from = new ArrayList<>();
		SqlNode where;
		final List<SqlNode> groupBy = new ArrayList<>();
		SqlNode having;
		final List<SqlNode> orderBy = new ArrayList<>();
		final List<Boolean> descending = new ArrayList<>();
		long limit = -1;
		long offset;
	}

	public static class Insert extends Statement
	{
		TableName table;
		final List<String> columns = new ArrayList<>();
		final List<SqlNode> values = new ArrayList<>();
	}

	/** UPDATE (columns and values set) or DELETE (none). */
	public static class Change extends Statement
	{
		TableName table;
		final List<String> columns = new ArrayList<>();
		final List<SqlNode> values = new ArrayList<>();
		SqlNode where;
	}

	public static class Native extends Statement
	{
		final String cql;

		Native(String cql)
		{
			this.cql = cql;
		}
	}

	private final List<String> tokens = new ArrayList<>();
	private int pos;
	private int params;

	private SqlParser(String sql)
	{
		Matcher m = TOKEN.matcher(sql);
		int end = 0;
		while (end < sql.length() && m.find(end) && m.start() == end)
		{
			end = m.end();
			for (int g = 1; g <= 5; g++)
				if (m.group(g) != null)
					tokens.add(g == 4 ? m.group(g).toUpperCase() + "\0" + m.group(g) : m.group(g));
		}
		while (tokens.size() > 0 && tokens.get(tokens.size() - 1).equals(";"))
			tokens.remove(tokens.size() - 1);
	}

	/**
	 * @return the CQL of a native escape, or null for SQL
	 */
	public static String nativeCql(String sql)
	{
		Matcher m = NATIVE.matcher(sql);
		return m.matches() ? m.group(1).trim() : null;
	}

	public static Statement parse(String sql)
	{
		String cql = nativeCql(sql);
		if (cql != null)
			return new Native(cql);
		SqlParser p = new SqlParser(sql);
		Statement s;
		String first = p.peek();
		if (p.accept("SELECT"))
			s = p.select();
		else if (p.accept("INSERT"))
			s = p.insert();
		else if (p.accept("UPDATE"))
			s = p.update();
		else if (p.accept("DELETE"))
			s = p.delete();
		else
			throw CassandraError.unsupportedStatementException(first == null ? sql : word(first));
		if (p.pos < p.tokens.size())
			throw p.error();
		s.paramCount = p.params;
		return s;
	}

	private static String word(String token)
	{
		int i = token.indexOf('\0');
		return i < 0 ? token : token.substring(0, i);
	}

	private String peek()
	{
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean is(String word)
	{
		String t = peek();
		return t != null && word(t).equals(word) && (t.indexOf('\0') >= 0 || !Character.isLetter(word.charAt(0)));
	}

	private boolean accept(String word)
	{
		if (!is(word))
			return false;
		pos++;
		return true;
	}

	private void expect(String word)
	{
		if (!accept(word))
			throw error();
	}

	private SqlException error()
	{
		String near = peek() == null ? "end of statement" : peek().replaceFirst("^[^\\x00]*\\x00", "");
		return new SqlException(null, "Syntax error near " + near, "42000", 0);
	}

	/** An identifier; a quoted one keeps its case, a plain one is lower-cased as CQL does. */
	private String name()
	{
		String t = peek();
		if (t == null)
			throw error();
		pos++;
		if (t.startsWith("\""))
			return t.substring(1, t.length() - 1).replace("\"\"", "\"");
		int i = t.indexOf('\0');
		if (i < 0)
			throw error();
		return t.substring(i + 1).toLowerCase();
	}

	private boolean isName()
	{
		String t = peek();
		return t != null && (t.startsWith("\"") || t.indexOf('\0') >= 0);
	}

	private TableName table()
	{
		TableName t = new TableName();
		t.name = name();
		if (accept("."))
		{
			t.schema = t.name;
			t.name = name();
		}
		if (accept("AS") || (isName() && !is("WHERE") && !is("JOIN") && !is("INNER") && !is("LEFT") && !is("ON")
			&& !is("ORDER") && !is("GROUP") && !is("LIMIT") && !is("SET") && !is("VALUES") && !is("OFFSET") && !is("HAVING")))
			t.alias = name();
		return t;
	}

	private Select select()
	{
		Select s = new Select();
		s.distinct = accept("DISTINCT");
		do
		{
			Item item = new Item();
			if (accept("*"))
				item.star = true;
			else if (isName() && pos + 2 < tokens.size() && tokens.get(pos + 1).equals(".") && tokens.get(pos + 2).equals("*"))
			{
				item.star = true;
				item.starTable = name();
				pos += 2;
			}
			else
			{
				item.expr = expression();
				if (accept("AS") || isName() && !is("FROM"))
					item.alias = name();
			}
			s.items.add(item);
		}
		while (accept(","));
		expect("FROM");
		s.from.add(table());
		while (true)
		{
			String join = accept("LEFT") ? "LEFT" : accept("INNER") ? "INNER" : is("JOIN") ? "INNER" : accept(",") ? "CROSS" : null;
			if (join == null)
				break;
			accept("OUTER");
			if (!join.equals("CROSS"))
				expect("JOIN");
			TableName t = table();
			t.join = join;
			if (!join.equals("CROSS"))
			{
				expect("ON");
				t.on = expression();
			}
			s.from.add(t);
		}
		if (accept("WHERE"))
			s.where = expression();
		if (accept("GROUP"))
		{
			expect("BY");
			do
				s.groupBy.add(expression());
			while (accept(","));
		}
		if (accept("HAVING"))
			s.having = expression();
		if (accept("ORDER"))
		{
			expect("BY");
			do
			{
				s.orderBy.add(expression());
				boolean descending = accept("DESC");
				if (!descending)
					accept("ASC");
				s.descending.add(descending);
			}
			while (accept(","));
		}
		if (accept("LIMIT"))
			s.limit = number();
		if (accept("OFFSET"))
			s.offset = number();
		return s;
	}

	private long number()
	{
		String t = peek();
		if (t == null || !Character.isDigit(t.charAt(0)))
			throw error();
		pos++;
		return Long.parseLong(t);
	}

	private Insert insert()
	{
		expect("INTO");
		Insert s = new Insert();
		s.table = table();
		if (accept("("))
		{
			do
				s.columns.add(name());
			while (accept(","));
			expect(")");
		}
		expect("VALUES");
		expect("(");
		do
			s.values.add(expression());
		while (accept(","));
		expect(")");
		return s;
	}

	private Change update()
	{
		Change s = new Change();
		s.table = table();
		expect("SET");
		do
		{
			s.columns.add(name());
			expect("=");
			s.values.add(expression());
		}
		while (accept(","));
		if (accept("WHERE"))
			s.where = expression();
		return s;
	}

	private Change delete()
	{
		expect("FROM");
		Change s = new Change();
		s.table = table();
		if (accept("WHERE"))
			s.where = expression();
		return s;
	}

	SqlNode expression()
	{
		SqlNode left = and();
		while (accept("OR"))
			left = new SqlNode.Op("OR", left, and());
		return left;
	}

	private SqlNode and()
	{
		List<SqlNode> items = new ArrayList<>();
		do
		{
			SqlNode n = not();
			if (n instanceof SqlNode.And)
				items.addAll(((SqlNode.And) n).items);
			else
				items.add(n);
		}
		while (accept("AND"));
		return items.size() == 1 ? items.get(0) : new SqlNode.And(items);
	}

	private SqlNode not()
	{
		if (accept("NOT"))
			return new SqlNode.Op("NOT", not());
		return predicate();
	}

	private static final String[] OPS = {"=", ">=", ">", "<", "<=", "<>"};

	private SqlNode predicate()
	{
		SqlNode left = additive();
		for (int i = 0; i < OPS.length; i++)
			if (accept(OPS[i]) || i == 5 && accept("!="))
			{
				SqlNode right = additive();
				// column on the right: swap, e.g. 1 < k is k > 1
				if (right instanceof SqlNode.Ref && !(left instanceof SqlNode.Ref))
					return new SqlNode.Compare(new int[] {21, 25, 24, 23, 22, 26}[i], right, left);
				return new SqlNode.Compare(21 + i, left, right);
			}
		boolean not = accept("NOT");
		if (accept("LIKE"))
		{
			SqlNode like = new SqlNode.Op("LIKE", left, additive());
			return not ? new SqlNode.Op("NOT", like) : like;
		}
		if (accept("IN"))
		{
			expect("(");
			List<SqlNode> values = new ArrayList<>();
			do
				values.add(additive());
			while (accept(","));
			expect(")");
			return new SqlNode.In(left, values, not);
		}
		if (accept("BETWEEN"))
		{
			SqlNode low = additive();
			expect("AND");
			SqlNode between = new SqlNode.And(new ArrayList<>(List.of(new SqlNode.Compare(22, left, low),
				new SqlNode.Compare(25, left, additive()))));
			return not ? new SqlNode.Op("NOT", between) : between;
		}
		if (not)
			throw error();
		if (accept("IS"))
		{
			boolean isNot = accept("NOT");
			expect("NULL");
			SqlNode n = new SqlNode.Op("ISNULL", left);
			return isNot ? new SqlNode.Op("NOT", n) : n;
		}
		return left;
	}

	private SqlNode additive()
	{
		SqlNode left = multiplicative();
		while (is("+") || is("-") || is("||"))
			left = new SqlNode.Op(tokens.get(pos++), left, multiplicative());
		return left;
	}

	private SqlNode multiplicative()
	{
		SqlNode left = primary();
		while (is("*") || is("/"))
			left = new SqlNode.Op(tokens.get(pos++), left, primary());
		return left;
	}

	private SqlNode primary()
	{
		String t = peek();
		if (t == null)
			throw error();
		if (accept("-"))
			return new SqlNode.Op("NEG", primary());
		if (accept("("))
		{
			SqlNode n = expression();
			expect(")");
			return n;
		}
		if (accept("?"))
			return new SqlNode.Value(null, params++);
		if (t.startsWith("'") && t.length() > 1)
		{
			pos++;
			return new SqlNode.Value(t.substring(1, t.length() - 1).replace("''", "'"), -1);
		}
		if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.')
		{
			pos++;
			return new SqlNode.Value(!t.matches("\\d+") || t.length() > 18 ? new BigDecimal(t)
				: t.length() > 9 ? (Object) Long.valueOf(t) : (Object) Integer.valueOf(t), -1);
		}
		if (accept("NULL"))
			return new SqlNode.Value(null, -1);
		if (accept("TRUE") || accept("FALSE"))
			return new SqlNode.Value(word(t).equals("TRUE"), -1);
		String w = word(t);
		if (w.matches("COUNT|SUM|MIN|MAX|AVG") && pos + 1 < tokens.size() && tokens.get(pos + 1).equals("("))
		{
			pos += 2;
			SqlNode arg = accept("*") ? null : expression();
			expect(")");
			return new SqlNode.Op(w, arg);
		}
		String name = name();
		if (accept("."))
			return new SqlNode.Ref(name, name());
		return new SqlNode.Ref(null, name);
	}
}

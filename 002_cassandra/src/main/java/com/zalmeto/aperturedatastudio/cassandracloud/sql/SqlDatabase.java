package com.zalmeto.aperturedatastudio.cassandracloud.sql;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.BaseAdapter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.TableReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraAdapter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraConnectionProperties;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraMetadataFactory;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraQueryBuilder;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraSchema;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraSchemaSettings;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraSession;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraTable;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolAdapter;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ChainBuilder;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlParser.Change;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlParser.Insert;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlParser.Item;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlParser.Select;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlParser.TableName;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * The SQL layer over the Cassandra adapter: one session, its schema settings and its schema map.
 * A SELECT reads each of its tables through the adapter's query builder, which pushes down the
 * conditions the key rules allow; joins, the whole WHERE, grouping, ordering and LIMIT/OFFSET are
 * applied here. INSERT, UPDATE and DELETE become CQL writes by key; a child table's rows are its
 * collection's elements. A native escape goes to the node as written, and a CREATE, ALTER or DROP
 * there reads the schema map again.
 */
public class SqlDatabase implements MetaDatabase
{
	/** Rows with column names and SQL types, or an update count. */
	public static class Result
	{
		public final String[] names;
		public final int[] types;
		public final List<Object[]> rows;
		public final int count;

		Result(String[] names, int[] types, List<Object[]> rows, int count)
		{
			this.names = names;
			this.types = types;
			this.rows = rows;
			this.count = count;
		}

		Result(TableReader table)
		{
			this(new String[table.getColumnCount()], new int[table.getColumnCount()], new ArrayList<>(), -1);
			for (int i = 0; i < names.length; i++)
			{
				names[i] = table.getColumnName(i);
				types[i] = table.getColumnType(i);
			}
			while (table.next())
			{
				Object[] row = new Object[names.length];
				for (int i = 0; i < row.length; i++)
					row[i] = table.getObject(i);
				rows.add(row);
			}
		}
	}

	private final CassandraAdapter adapter = new CassandraAdapter("cassandra");
	private final CassandraConnectionProperties properties;
	private final CassandraSession session;
	private final CassandraSchema schema;
	private final ChainBuilder metadata;
	private final BaseAdapter statements;

	/**
	 * Opens a session with the connect options and reads the schema map built with the schema
	 * options (schemaformat).
	 */
	public SqlDatabase(String connectOptions, String schemaOptions)
	{
		CassandraSchemaSettings settings = (CassandraSchemaSettings) adapter.getDatabase(schemaOptions);
		properties = (CassandraConnectionProperties) adapter.getConnection(connectOptions);
		session = (CassandraSession) adapter.createSession(null, properties, this);
		try
		{
			schema = (CassandraSchema) adapter.createSchema(this, settings);
			schema.refresh(session);
			metadata = adapter.createMetadataFactory();
			statements = (BaseAdapter) adapter.createStatementFactory();
			statements.initialize();
			statements.connect(null, null, null, null);
		}
		catch (RuntimeException e)
		{
			session.close();
			throw e;
		}
	}

	public CassandraSession getSession()
	{
		return session;
	}

	public void close()
	{
		statements.disconnect();
		session.close();
	}

	public Result getSchemas()
	{
		return new Result(metadata.getSchemas(schema));
	}

	public Result getTables(String schemaPattern, String tablePattern)
	{
		return new Result(metadata.getTables(schema, schemaPattern, tablePattern));
	}

	public Result getColumns(String schemaPattern, String tablePattern, String columnPattern)
	{
		return new Result(metadata.getColumns(schema, schemaPattern, tablePattern, columnPattern));
	}

	public Result getPrimaryKeys(String schemaName, String tableName)
	{
		return new Result(metadata.getPrimaryKeys(schema, schemaName, tableName));
	}

	public Result execute(SqlParser.Statement statement, Object[] params)
	{
		if (statement instanceof Select)
			return select((Select) statement, params);
		if (statement instanceof Insert)
			return new Result(null, null, null, insert((Insert) statement, params));
		if (statement instanceof Change)
			return new Result(null, null, null, change((Change) statement, params));
		String cql = ((SqlParser.Native) statement).cql;
		ProtocolAdapter protocol = session.getProtocol();
		int count = protocol.executeQuery(cql, false);
		protocol.begin();
		if (cql.matches("(?is)\\s*(create|alter|drop)\\s.*"))
			schema.refresh(session);
		return new Result(null, null, null, count);
	}

	private CassandraTable find(TableName name)
	{
		String keyspace = name.schema != null ? name.schema : properties.getKeyspaceName();
		CassandraTable found = null;
		for (CassandraTable t : schema.getTables())
			if (t.getName().equals(name.name) && (keyspace.isEmpty() || keyspace.equals(t.getSchemaName())))
			{
				if (found != null)
					throw new SqlException(null, "Table name " + name.name + " is ambiguous", "42000", 0);
				found = t;
			}
		if (found == null)
			throw new SqlException(null, "Table not found: " + (name.schema == null ? "" : name.schema + ".") + name.name, "42S02", 0);
		return found;
	}

	/** Binds the column names of an expression to the columns of the tables. */
	private static void resolve(SqlNode node, List<TableName> tables)
	{
		if (node instanceof SqlNode.Ref)
		{
			SqlNode.Ref ref = (SqlNode.Ref) node;
			ref.column = null;
			for (int i = 0; i < tables.size(); i++)
			{
				TableName t = tables.get(i);
				if (ref.qualifier != null && !ref.qualifier.equals(t.alias) && !ref.qualifier.equals(t.name))
					continue;
				for (int c = 0; c < t.table.getColumnCount(); c++)
					if (t.table.getColumn(c).name.equals(ref.name))
					{
						if (ref.column != null)
							throw new SqlException(null, "Column name " + ref.name + " is ambiguous", "42000", 0);
						ref.column = t.table.getColumn(c);
						ref.table = i;
						ref.index = t.offset + c;
					}
			}
			if (ref.column == null)
				throw new SqlException(null, "Column not found: " + ref.name, "42S22", 0);
		}
		else if (node instanceof SqlNode.Compare)
		{
			resolve(((SqlNode.Compare) node).left, tables);
			resolve(((SqlNode.Compare) node).right, tables);
		}
		else if (node instanceof SqlNode.In)
		{
			resolve(((SqlNode.In) node).left, tables);
			((SqlNode.In) node).values.forEach(v -> resolve(v, tables));
		}
		else if (node instanceof SqlNode.And)
			((SqlNode.And) node).items.forEach(v -> resolve(v, tables));
		else if (node instanceof SqlNode.Op)
			for (SqlNode a : ((SqlNode.Op) node).args)
				if (a != null)
					resolve(a, tables);
	}

	/** A comparison or IN list of a column of the table with literal values. */
	private static boolean pushable(SqlNode n, int table)
	{
		SqlNode left = n instanceof SqlNode.Compare ? ((SqlNode.Compare) n).left : n instanceof SqlNode.In ? ((SqlNode.In) n).left : null;
		if (!(left instanceof SqlNode.Ref) || ((SqlNode.Ref) left).table != table || n.getKind() == 0 || n.getKind() == 26)
			return false;
		List<SqlNode> values = n instanceof SqlNode.In ? ((SqlNode.In) n).values : List.of(((SqlNode.Compare) n).right);
		return values.stream().allMatch(v -> v instanceof SqlNode.Value && ((SqlNode.Value) v).param < 0);
	}

	/**
	 * The rows of one table that may meet the condition: the conditions of the WHERE that can be
	 * pushed down go to the query builder.
	 */
	private List<Object[]> scan(CassandraTable table, SqlNode where, int index, boolean write)
	{
		List<SqlNode> pushed = new ArrayList<>();
		for (SqlNode n : where == null ? List.<SqlNode>of() : where instanceof SqlNode.And ? ((SqlNode.And) where).items : List.of(where))
			if (pushable(n, index))
				pushed.add(n);
		CassandraQueryBuilder builder = (CassandraQueryBuilder) adapter.createQueryBuilder(schema.getTableInfo(table));
		return builder.read(session, pushed.isEmpty() ? null : new SqlNode.And(pushed), null, write);
	}

	private Result select(Select s, Object[] params)
	{
		int width = 0;
		for (TableName t : s.from)
		{
			t.table = find(t);
			t.offset = width;
			width += t.table.getColumnCount();
		}
		List<Item> items = new ArrayList<>();
		for (Item item : s.items)
		{
			if (!item.star)
			{
				items.add(item);
				continue;
			}
			for (TableName t : s.from)
				if (item.starTable == null || item.starTable.equals(t.alias) || item.starTable.equals(t.name))
					for (int c = 0; c < t.table.getColumnCount(); c++)
					{
						Item column = new Item();
						column.expr = new SqlNode.Ref(t.alias == null ? t.name : t.alias, t.table.getColumn(c).name);
						items.add(column);
					}
		}
		List<SqlNode> nodes = new ArrayList<>();
		items.forEach(i -> nodes.add(i.expr));
		nodes.add(s.where);
		nodes.add(s.having);
		nodes.addAll(s.groupBy);
		for (TableName t : s.from)
			nodes.add(t.on);
		// ORDER BY n or an alias names a column of the result
		int[] orderOutput = new int[s.orderBy.size()];
		for (int i = 0; i < orderOutput.length; i++)
		{
			SqlNode o = s.orderBy.get(i);
			orderOutput[i] = -1;
			if (o instanceof SqlNode.Value && ((SqlNode.Value) o).value instanceof Integer)
				orderOutput[i] = (Integer) ((SqlNode.Value) o).value - 1;
			for (int j = 0; j < items.size() && o instanceof SqlNode.Ref && ((SqlNode.Ref) o).qualifier == null; j++)
				if (((SqlNode.Ref) o).name.equalsIgnoreCase(items.get(j).alias))
					orderOutput[i] = j;
			if (orderOutput[i] < 0)
				nodes.add(o);
		}
		for (SqlNode n : nodes)
			if (n != null)
				resolve(n, s.from);

		List<Object[]> rows = null;
		for (int i = 0; i < s.from.size(); i++)
		{
			TableName t = s.from.get(i);
			List<Object[]> scanned = scan(t.table, s.where, i, false);
			List<Object[]> joined = new ArrayList<>();
			for (Object[] left : rows == null ? Collections.singletonList(new Object[width]) : rows)
			{
				boolean matched = false;
				for (Object[] right : scanned)
				{
					Object[] row = left.clone();
					System.arraycopy(right, 0, row, t.offset, right.length);
					if (t.on == null || Boolean.TRUE.equals(t.on.eval(row, params, null)))
					{
						joined.add(row);
						matched = true;
					}
				}
				if (!matched && "LEFT".equals(t.join))
					joined.add(left);
			}
			rows = joined;
		}
		if (s.where != null)
			rows.removeIf(r -> !Boolean.TRUE.equals(s.where.eval(r, params, null)));

		boolean aggregate = !s.groupBy.isEmpty() || s.having != null || items.stream().anyMatch(i -> i.expr.isAggregate());
		LinkedHashMap<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
		if (aggregate)
		{
			if (s.groupBy.isEmpty())
				groups.put(List.of(), rows);
			for (Object[] r : s.groupBy.isEmpty() ? List.<Object[]>of() : rows)
			{
				List<Object> key = new ArrayList<>();
				for (SqlNode g : s.groupBy)
					key.add(SqlNode.jdbc(g.eval(r, params, null)));
				groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
			}
		}
		else
			for (Object[] r : rows)
				groups.put(Collections.singletonList(groups.size()), Collections.singletonList(r));
		List<Object[][]> out = new ArrayList<>();
		for (List<Object[]> group : groups.values())
		{
			Object[] first = group.isEmpty() ? new Object[width] : group.get(0);
			if (s.having != null && !Boolean.TRUE.equals(s.having.eval(first, params, group)))
				continue;
			Object[] row = new Object[items.size()];
			for (int i = 0; i < row.length; i++)
				row[i] = items.get(i).expr.eval(first, params, group);
			Object[] key = new Object[orderOutput.length];
			for (int i = 0; i < key.length; i++)
				key[i] = orderOutput[i] >= 0 ? row[orderOutput[i]] : s.orderBy.get(i).eval(first, params, group);
			out.add(new Object[][] {row, key});
		}
		out.sort((a, b) -> {
			for (int i = 0; i < orderOutput.length; i++)
			{
				Object x = a[1][i], y = b[1][i];
				int c = x == null ? (y == null ? 0 : -1) : y == null ? 1 : SqlNode.compare(x, y);
				if (c != 0)
					return s.descending.get(i) ? -c : c;
			}
			return 0;
		});
		LinkedHashSet<List<Object>> distinct = new LinkedHashSet<>();
		List<Object[]> result = new ArrayList<>();
		for (Object[][] o : out)
			if (!s.distinct || distinct.add(Arrays.asList(o[0])))
				result.add(o[0]);
		result = result.subList((int) Math.min(s.offset, result.size()),
			(int) Math.min(result.size(), s.limit < 0 ? Long.MAX_VALUE : s.offset + s.limit));

		String[] names = new String[items.size()];
		int[] types = new int[items.size()];
		for (int i = 0; i < names.length; i++)
		{
			SqlNode e = items.get(i).expr;
			names[i] = items.get(i).alias != null ? items.get(i).alias : e instanceof SqlNode.Ref ? ((SqlNode.Ref) e).name
				: e instanceof SqlNode.Op && e.isAggregate() ? ((SqlNode.Op) e).op : "EXPR" + (i + 1);
			types[i] = e instanceof SqlNode.Ref ? CassandraMetadataFactory.getJdbcType(((SqlNode.Ref) e).column) : Types.OTHER;
			for (int r = 0; r < result.size() && types[i] == Types.OTHER; r++)
			{
				Object v = SqlNode.jdbc(result.get(r)[i]);
				types[i] = v == null ? Types.OTHER : v instanceof Long ? Types.BIGINT : v instanceof Integer ? Types.INTEGER
					: v instanceof BigDecimal ? Types.DECIMAL : v instanceof Double ? Types.DOUBLE : v instanceof Boolean ? Types.BOOLEAN
					: v instanceof java.sql.Timestamp ? Types.TIMESTAMP : v instanceof java.sql.Date ? Types.DATE : Types.VARCHAR;
			}
		}
		return new Result(names, types, result, -1);
	}

	/**
	 * A column of the key: a key column, or the element key of a child table (a set's value, a
	 * map's key).
	 */
	private static boolean isKey(CassandraColumn c)
	{
		return c.isKey || c.kind == 1 || c.kind == 8;
	}

	private static CassandraColumn[] columns(CassandraTable t)
	{
		CassandraColumn[] columns = new CassandraColumn[t.getColumnCount()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = t.getColumn(i);
		return columns;
	}

	private CassandraColumn column(CassandraTable t, String name)
	{
		for (int i = 0; i < t.getColumnCount(); i++)
			if (t.getColumn(i).name.equals(name))
				return t.getColumn(i);
		throw new SqlException(null, "Column not found: " + name, "42S22", 0);
	}

	/** A value as a CQL literal of the column's type. */
	private String literal(CassandraColumn c, Object value)
	{
		StringBuilder sb = new StringBuilder();
		session.appendValue(sb, c.getCqlType(), SqlNode.convert(value, c.getColumnType()));
		return sb.toString();
	}

	/** The CQL names and literals of the given columns; the members of a tuple make one tuple. */
	private LinkedHashMap<String,String> literals(CassandraTable t, Object[] values)
	{
		LinkedHashMap<String,String> cql = new LinkedHashMap<>();
		for (int i = 0; i < t.getColumnCount(); i++)
		{
			CassandraColumn c = t.getColumn(i);
			if (values[i] == UNSET)
				continue;
			String name = CassandraQueryBuilder.getCqlName(c);
			if (c.groupSize == 0)
				cql.put(name, literal(c, values[i]));
			else
				cql.merge(name, "(" + literal(c, values[i]) + ")", (a, b) -> a.substring(0, a.length() - 1) + ", " + b.substring(1));
		}
		return cql;
	}

	private static final Object UNSET = new Object();

	/** "k" = 1 and "c" = 'x' for the key columns of the row. */
	private String keyCondition(CassandraTable t, Object[] row)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < t.getColumnCount(); i++)
			if (t.getColumn(i).isKey)
				sb.append(sb.length() == 0 ? " where " : " and ").append(CassandraQueryBuilder.quote(t.getColumn(i).name))
					.append(" = ").append(literal(t.getColumn(i), row[i]));
		return sb.toString();
	}

	private void write(String cql)
	{
		ProtocolAdapter protocol = session.getProtocol();
		protocol.executeQuery(cql, false);
		protocol.begin();
	}

	/** The element column of a child table, the first after the key columns. */
	private static int element(CassandraTable t)
	{
		int i = 0;
		while (t.getColumn(i).isKey)
			i++;
		return i;
	}

	private int insert(Insert s, Object[] params)
	{
		CassandraTable t = find(s.table);
		CassandraQueryBuilder builder = (CassandraQueryBuilder) adapter.createQueryBuilder(schema.getTableInfo(t));
		Object[] values = new Object[t.getColumnCount()];
		Arrays.fill(values, UNSET);
		if (s.values.size() != (s.columns.isEmpty() ? values.length : s.columns.size()))
			throw new SqlException(null, "The number of values does not match the number of columns", "21S01", 0);
		for (int i = 0; i < s.values.size(); i++)
		{
			int c = s.columns.isEmpty() ? i : t.getColumnCount() - 1;
			while (!s.columns.isEmpty() && c >= 0 && !t.getColumn(c).name.equals(s.columns.get(i)))
				c--;
			if (c < 0)
				throw new SqlException(null, "Column not found: " + s.columns.get(i), "42S22", 0);
			values[c] = s.values.get(i).eval(null, params, null);
		}
		for (int i = 0; i < values.length; i++)
			if (isKey(t.getColumn(i)) && (values[i] == UNSET || values[i] == null))
				throw CassandraQueryBuilder.restriction(session, true);
		if (!(t.getParent() instanceof CassandraTable))
		{
			// a tuple is written whole: its members not given are null
			for (int i = 0; i < values.length; i++)
				for (int j = 0; j < values.length && t.getColumn(i).groupSize > 0 && values[i] == UNSET; j++)
					if (values[j] != UNSET && t.getColumn(j).groupSize > 0
						&& CassandraQueryBuilder.getCqlName(t.getColumn(j)).equals(CassandraQueryBuilder.getCqlName(t.getColumn(i))))
						values[i] = null;
			LinkedHashMap<String,String> cql = literals(t, values);
			write("insert into " + builder.getTableName() + " (" + String.join(", ", cql.keySet().stream().map(CassandraQueryBuilder::quote).toList())
				+ ") values (" + String.join(", ", cql.values()) + ")");
			return 1;
		}
		int e = element(t);
		CassandraColumn c = t.getColumn(e);
		String name = CassandraQueryBuilder.quote(CassandraQueryBuilder.getCqlName(c));
		String set = c.kind == 8 ? name + "[" + literal(c, values[e]) + "] = " + literal(t.getColumn(e + 1), values[e + 1] == UNSET ? null : values[e + 1])
			: name + " = " + name + " + " + (c.kind == 1 ? "{" : "[") + literal(c, values[e]) + (c.kind == 1 ? "}" : "]");
		write("update " + builder.getTableName() + " set " + set + keyCondition(t, values));
		return 1;
	}

	private int change(Change s, Object[] params)
	{
		TableName name = s.table;
		CassandraTable t = find(name);
		name.table = t;
		name.offset = 0;
		List<TableName> tables = List.of(name);
		CassandraColumn[] set = new CassandraColumn[s.columns.size()];
		for (int i = 0; i < set.length; i++)
		{
			set[i] = column(t, s.columns.get(i));
			if (isKey(set[i]) || set[i].kind == 4)
				throw CassandraQueryBuilder.restriction(session, false);
			resolve(s.values.get(i), tables);
		}
		if (s.where != null)
			resolve(s.where, tables);
		List<Object[]> rows = scan(t, s.where, 0, true);
		if (s.where != null)
			rows.removeIf(r -> !Boolean.TRUE.equals(s.where.eval(r, params, null)));
		// a list's positions move when an element goes, so the last go first
		Collections.reverse(rows);
		boolean child = t.getParent() instanceof CassandraTable;
		String table = ((CassandraQueryBuilder) adapter.createQueryBuilder(schema.getTableInfo(t))).getTableName();
		for (Object[] row : rows)
		{
			String keys = keyCondition(t, row);
			int e = child ? element(t) : -1;
			CassandraColumn c = child ? t.getColumn(e) : null;
			String element = child ? CassandraQueryBuilder.quote(CassandraQueryBuilder.getCqlName(c)) : null;
			String at = child ? "[" + literal(t.getColumn(e + (c.kind == 2 ? 1 : 0)), row[e + (c.kind == 2 ? 1 : 0)]) + "]" : null;
			if (set.length == 0)
				write(!child ? "delete from " + table + keys
					: c.kind == 1 ? "update " + table + " set " + element + " = " + element + " - {" + literal(c, row[e]) + "}" + keys
					: "delete " + element + at + " from " + table + keys);
			else if (!child)
			{
				Object[] values = new Object[row.length];
				Arrays.fill(values, UNSET);
				for (int i = 0; i < set.length; i++)
					values[Arrays.asList(columns(t)).indexOf(set[i])] = s.values.get(i).eval(row, params, null);
				// a tuple is written whole: its members not set keep their values
				for (int i = 0; i < row.length; i++)
					for (int j = 0; j < row.length && t.getColumn(i).groupSize > 0 && values[i] == UNSET; j++)
						if (values[j] != UNSET && t.getColumn(j).groupSize > 0
							&& CassandraQueryBuilder.getCqlName(t.getColumn(j)).equals(CassandraQueryBuilder.getCqlName(t.getColumn(i))))
							values[i] = row[i];
				StringBuilder sb = new StringBuilder();
				literals(t, values).forEach((k, v) -> sb.append(sb.length() == 0 ? "" : ", ").append(CassandraQueryBuilder.quote(k)).append(" = ").append(v));
				write("update " + table + " set " + sb + keys);
			}
			else
				write("update " + table + " set " + element + at + " = " + literal(set[0], s.values.get(0).eval(row, params, null)) + keys);
		}
		return rows.size();
	}
}

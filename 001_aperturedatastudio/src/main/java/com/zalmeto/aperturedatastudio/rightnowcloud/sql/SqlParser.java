package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractCloudAdapter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.AbstractResultCursor;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RowBatch;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ProcedureMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.SchemaMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ViewMetadata;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Compiles SQL into statements: SELECT (joins, WHERE, GROUP BY, HAVING, aggregates, ORDER BY, DISTINCT, LIMIT/OFFSET, TOP),
 * INSERT ... VALUES, UPDATE, DELETE and CALL. The statement's first keyword has been read by the
 * caller from the shared tokenizer.
 */
public class SqlParser
{
	private final CloudSession session;
	private final Database database;
	private final SqlParams tokens;
	private String pushback;
	private ArrayList<Expression> parameters = new ArrayList<Expression>();
	private ArrayList<BaseTableAccess> scope = new ArrayList<BaseTableAccess>();
	private final ArrayList<ParamDescriptor> blocks = new ArrayList<ParamDescriptor>();
	private QueryStatement view;

	SqlParser(CloudSession session, Database database, SqlParams tokens)
	{
		this.session = session;
		this.database = database;
		this.tokens = tokens;
	}

	void reset(String sql)
	{
		tokens.reset(sql);
		pushback = null;
		parameters = new ArrayList<Expression>();
		scope = new ArrayList<BaseTableAccess>();
		blocks.clear();
	}

	// ---------------- tokens ----------------

	private String next()
	{
		if (pushback != null)
		{
			String t = pushback;
			pushback = null;
			return t;
		}
		return tokens.nextToken();
	}

	private String peek()
	{
		if (pushback == null)
			pushback = tokens.nextToken();
		return pushback;
	}

	private boolean accept(String word)
	{
		if (peek().equalsIgnoreCase(word))
		{
			next();
			return true;
		}
		return false;
	}

	private void expect(String word) throws SchemaException
	{
		if (!accept(word))
			throw unexpected();
	}

	private SchemaException unexpected()
	{
		String t = peek();
		return ErrorFactory.createWithValue(11, t.length() == 0 ? "end of statement" : t);
	}

	/** The statement must end here (a ';' may follow). */
	private void end() throws SchemaException
	{
		String t = peek();
		if (t.length() != 0 && !t.equals(";"))
			throw unexpected();
		pushback = null;
	}

	private static boolean isName(String t)
	{
		return t.length() > 0 && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '"');
	}

	/** An identifier: quoted as written, unquoted in upper case. */
	private String name() throws SchemaException
	{
		String t = next();
		if (t.startsWith("\""))
			return t.substring(1, t.length() - 1).replace("\"\"", "\"");
		if (!isName(t) || KeywordCodes.isKeyword(t))
		{
			pushback = t;
			throw unexpected();
		}
		return t.toUpperCase(java.util.Locale.ROOT);
	}

	/** Counts the brackets that open the statement; the SELECT after them is read. */
	int parseOpenBrackets() throws SchemaException
	{
		int n = 0;
		while (accept("("))
			n++;
		expect("SELECT");
		return n;
	}

	// ---------------- tables ----------------

	/** The table of the name in the schema (the session's when null), made from the service's metadata on first use. */
	BaseStatement resolveTable(String schemaName, String tableName) throws SchemaException
	{
		if (ServiceTables.indexOf(schemaName, tableName) != -1)
			return new ServiceTables(database, ServiceTables.indexOf(schemaName, tableName));
		BaseStatement found = database.statements.find(tableName);
		if (found == null)
			for (java.util.Iterator<Object> it = iterate(database.statements.iterator()); it.hasNext();)
			{
				BaseStatement t = (BaseStatement) it.next();
				if (t.getName().equalsIgnoreCase(tableName))
					found = t;
			}
		if (found != null)
			return found;
		// the schema named first, then any schema of the service (its tables may sit in a child schema)
		for (int pass = schemaName == null ? 1 : 0; pass < 2 && database.metadata != null; pass++)
			for (int s = 0; s < database.metadata.getSchemaCount(); s++)
			{
				ViewMetadata view = database.metadata.getSchemaAt(s);
				if (pass == 0 && !view.getName().equalsIgnoreCase(schemaName))
					continue;
				SchemaMetadata tables = view.getMapHolder();
				for (int i = 0; tables != null && i < tables.getColumnCount(); i++)
				{
					TableMetadata meta = tables.getColumn(i);
					if (meta.getName().equalsIgnoreCase(tableName))
						return createTable(new SchemaRef(meta.getName(), new SchemaRef(view.getName(), null)));
				}
			}
		throw ErrorFactory.withArgument(22, tableName);
	}

	private static java.util.Iterator<Object> iterate(com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectIterator i)
	{
		return new java.util.Iterator<Object>()
		{
			public boolean hasNext() { return i.hasNext(); }
			public Object next() { return i.next(); }
		};
	}

	/** A cloud table over the service's table, with its columns and key. */
	private RowTable createTable(SchemaRef ref) throws SchemaException
	{
		RowTable table = new RowTable(database, ref, 3);
		TableMetadata meta = table.metadata;
		ArrayList<Integer> keys = new ArrayList<Integer>();
		for (int c = 0; c < meta.getColumnCount(); c++)
		{
			Column column = meta.getColumn(c);
			com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute field = column.getAttribute();
			int type = field == null ? Types.VARCHAR : field.getJdbcType();
			table.addExpr(new ColumnDef(column.getName(), type, column.getSize(), field == null ? 0 : field.getScale(),
				field == null || field.isNullable()));
			if (column.getIndexOrdinal() != -1)
				keys.add(c);
		}
		int[] key = new int[keys.size()];
		for (int i = 0; i < key.length; i++)
			key[i] = keys.get(i);
		table.addKeys(key.length, key, key.length > 0);
		table.cache = CacheStrategy.NO_CACHE;
		database.statements.add(table);
		return table;
	}

	private BaseTableAccess tableRef(boolean outer) throws SchemaException
	{
		String first = name();
		String schema = null, table = first;
		if (accept("."))
		{
			schema = first;
			table = name();
		}
		BaseStatement statement = resolveTable(schema, table);
		String alias = null;
		if (accept("AS") || (isName(peek()) && !KeywordCodes.isKeyword(peek())))
			alias = name();
		BaseTableAccess access = BaseTableAccess.create(statement, alias, outer);
		scope.add(access);
		return access;
	}

	// ---------------- SELECT ----------------

	CompiledStatement compileSelect(int brackets) throws SchemaException
	{
		Query query = select();
		for (int i = 0; i < brackets; i++)
			expect(")");
		end();
		CompiledStatement cs = new CompiledStatement(session.lookupSchema(null));
		cs.type = 5;
		cs.kind = 5;
		cs.query = query;
		cs.projection = query;
		cs.parameters = parameters.toArray(new Expression[0]);
		return cs;
	}

	/** A query after its SELECT keyword. */
	private Query select() throws SchemaException
	{
		Query q = new Query();
		if (accept("TOP"))
			q.rowLimit = Integer.parseInt(next());
		q.distinct = accept("DISTINCT");
		if (!q.distinct)
			accept("ALL");
		ArrayList<Object> items = new ArrayList<Object>();
		ArrayList<String> labels = new ArrayList<String>();
		do
		{
			if (accept("*"))
			{
				items.add("*");
				labels.add(null);
				continue;
			}
			Expression e = expression();
			String label = null;
			if (accept("AS") || (isName(peek()) && !KeywordCodes.isKeyword(peek())))
				label = name();
			items.add(e);
			labels.add(label);
		}
		while (accept(","));
		ArrayList<BaseTableAccess> tables = new ArrayList<BaseTableAccess>();
		Expression where = null;
		if (accept("FROM"))
		{
			tables.add(tableRef(false));
			while (true)
			{
				if (accept(","))
					tables.add(tableRef(false));
				else if (accept("CROSS"))
				{
					expect("JOIN");
					tables.add(tableRef(false));
				}
				else if (peek().equalsIgnoreCase("JOIN") || peek().equalsIgnoreCase("INNER"))
				{
					accept("INNER");
					expect("JOIN");
					tables.add(tableRef(false));
					expect("ON");
					where = Expression.and(where, condition());
				}
				else
					break;
			}
		}
		if (accept("WHERE"))
			where = Expression.and(where, condition());
		ArrayList<Expression> groups = new ArrayList<Expression>();
		if (accept("GROUP"))
		{
			expect("BY");
			do
				groups.add(expression());
			while (accept(","));
		}
		q.groupBy = groups.toArray(new Expression[0]);
		if (accept("HAVING"))
			q.having = condition();
		// expand * and resolve every column against the FROM tables
		ArrayList<Expression> list = new ArrayList<Expression>();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < items.size(); i++)
		{
			Object item = items.get(i);
			if ("*".equals(item))
				for (BaseTableAccess t : tables)
					for (int c = 0; c < t.getStatement().columnCount; c++)
					{
						Expression col = column(null, t.getAlias(), t.getStatement().getColumn(c).info.name);
						list.add(col);
						names.add(null);
					}
			else
			{
				list.add((Expression) item);
				names.add(labels.get(i));
			}
		}
		q.tables = tables.toArray(new BaseTableAccess[0]);
		q.items = list.toArray(new Expression[0]);
		q.labels = names.toArray(new String[0]);
		q.columnLimit = q.items.length;
		bind(q, where);
		if (accept("ORDER"))
		{
			expect("BY");
			ArrayList<Integer> order = new ArrayList<Integer>();
			ArrayList<Boolean> desc = new ArrayList<Boolean>();
			do
			{
				int position = -1;
				if (Character.isDigit(peek().charAt(0)))
					position = Integer.parseInt(next()) - 1;
				else
				{
					Expression e = expression();
					for (int i = 0; i < q.items.length && position < 0; i++)
						if (sameColumn(q.items[i], e) || (e.kind == 2 && e.tableName == null && e.columnName.equalsIgnoreCase(q.labels[i] == null ? "" : q.labels[i])))
							position = i;
					if (position < 0)
					{
						// hidden sort column after the visible ones
						Expression[] more = java.util.Arrays.copyOf(q.items, q.items.length + 1);
						more[q.items.length] = e;
						q.items = more;
						q.labels = java.util.Arrays.copyOf(q.labels, more.length);
						position = more.length - 1;
						bindExpression(e, q.tables);
					}
				}
				if (position < 0 || position >= q.items.length)
					throw ErrorFactory.createWithValue(11, String.valueOf(position + 1));
				order.add(position);
				boolean d = accept("DESC");
				if (!d)
					accept("ASC");
				desc.add(d);
			}
			while (accept(","));
			q.orderBy = new int[order.size()];
			q.descending = new boolean[order.size()];
			for (int i = 0; i < q.orderBy.length; i++)
			{
				q.orderBy[i] = order.get(i);
				q.descending[i] = desc.get(i);
			}
		}
		if (accept("LIMIT"))
		{
			q.rowLimit = Integer.parseInt(next());
			if (accept("OFFSET"))
				q.offset = Integer.parseInt(next());
		}
		if (accept("UNION"))
		{
			boolean all = accept("ALL");
			expect("SELECT");
			ArrayList<BaseTableAccess> saved = scope;
			scope = new ArrayList<BaseTableAccess>();
			q.next = select();
			q.next.resolve(session);
			scope = saved;
			q.distinct |= !all;
		}
		q.resolve(session);
		return q;
	}

	private static boolean sameColumn(Expression a, Expression b)
	{
		return a.kind == 2 && b.kind == 2 && a.columnName.equalsIgnoreCase(b.columnName)
			&& (b.tableName == null || b.tableName.equalsIgnoreCase(a.tableName));
	}

	/** Binds the columns of the select list and the condition to the tables, and hands each table its filter. */
	private void bind(Query q, Expression where) throws SchemaException
	{
		for (Expression e : q.items)
			bindExpression(e, q.tables);
		for (Expression e : q.groupBy)
			bindExpression(e, q.tables);
		bindExpression(q.having, q.tables);
		if (where != null)
		{
			bindExpression(where, q.tables);
			if (q.tables.length == 1 && q.tables[0] instanceof CloudTableScan)
			{
				// the condition goes to the scan, which passes what the service can apply to it
				q.tables[0].attachCondition(session, Condition.of(where));
				q.tables[0].markAllUsed(q.items);
			}
			q.condition = where;
		}
	}

	private void bindExpression(Expression e, BaseTableAccess[] tables) throws SchemaException
	{
		if (e == null)
			return;
		if (e.kind == 2 && e.owner == null)
		{
			String wanted = e.tableName;
			for (BaseTableAccess t : tables)
			{
				String qualifier = wanted == null ? null : qualifierOf(t, wanted);
				if (wanted != null && qualifier == null)
					continue;
				int index = columnIndex(t, e.columnName);
				if (index >= 0)
				{
					if (e.owner != null)
						throw ErrorFactory.withArgument(27, e.columnName);
					e.owner = t;
					e.columnIndex = index;
					e.tableName = t.getAlias();
					e.columnName = t.getStatement().getColumn(index).info.name;
					e.dataType = t.getStatement().getColumnDef(index).getType();
					t.markColumnUsed(index);
				}
			}
			if (e.owner == null)
				throw ErrorFactory.withArgument(28, e.tableName == null ? e.columnName : e.tableName + "." + e.columnName);
		}
		bindExpression(e.left, tables);
		bindExpression(e.right, tables);
		if (e.list != null)
			for (Expression item : e.list)
				bindExpression(item, tables);
		if (e.kind >= 11 && e.kind <= 14 && e.left != null)
			e.dataType = Types.NUMERIC;
		if (e.kind >= 40 && e.kind <= 44)
			e.dataType = e.kind == 40 ? Types.BIGINT : e.kind >= 43 ? e.left.dataType : Types.DECIMAL;
	}

	private static String qualifierOf(BaseTableAccess t, String qualifier)
	{
		return t.getAlias().equalsIgnoreCase(qualifier) ? t.getAlias() : null;
	}

	private static int columnIndex(BaseTableAccess t, String name)
	{
		BaseStatement s = t.getStatement();
		int index = s.findColumn(name);
		if (index < 0)
			for (int c = 0; c < s.columnCount; c++)
				if (s.getColumn(c).info.name.equalsIgnoreCase(name))
					return c;
		return index;
	}

	// ---------------- expressions ----------------

	private Expression column(String schema, String table, String name)
	{
		Expression e = new Expression(2, null);
		e.constant = false;
		e.schemaName = schema;
		e.tableName = table;
		e.columnName = name;
		return e;
	}

	Expression condition() throws SchemaException
	{
		Expression e = andTerm();
		while (accept("OR"))
			e = new Expression(29, e, andTerm());
		return e;
	}

	private Expression andTerm() throws SchemaException
	{
		Expression e = notTerm();
		while (accept("AND"))
			e = new Expression(28, e, notTerm());
		return e;
	}

	private Expression notTerm() throws SchemaException
	{
		if (accept("NOT"))
			return new Expression(20, notTerm(), null);
		return predicate();
	}

	private Expression predicate() throws SchemaException
	{
		Expression left = expression();
		String t = peek();
		int op = -1;
		switch (t)
		{
			case "=": op = 21; break;
			case ">=": op = 22; break;
			case ">": op = 23; break;
			case "<": op = 24; break;
			case "<=": op = 25; break;
			case "<>": case "!=": op = 26; break;
			default: break;
		}
		if (op > 0)
		{
			next();
			return new Expression(op, left, expression());
		}
		boolean not = false;
		if (accept("IS"))
		{
			not = accept("NOT");
			expect("NULL");
			return negate(new Expression(34, left, null), not);
		}
		if (accept("NOT"))
			not = true;
		if (accept("LIKE"))
		{
			Expression like = new Expression(27, left, expression());
			if (accept("ESCAPE"))
			{
				String esc = next();
				like.escapeChar = esc.length() > 2 ? esc.charAt(1) : 0;
			}
			return negate(like, not);
		}
		if (accept("IN"))
		{
			expect("(");
			ArrayList<Expression> items = new ArrayList<Expression>();
			do
				items.add(expression());
			while (accept(","));
			expect(")");
			Expression values = new Expression(5, null);
			values.list = items.toArray(new Expression[0]);
			values.constant = items.stream().allMatch(e -> e.constant || e.kind == 9);
			return negate(new Expression(30, left, values), not);
		}
		if (accept("BETWEEN"))
		{
			Expression low = expression();
			expect("AND");
			Expression high = expression();
			return negate(new Expression(28, new Expression(22, left, low), new Expression(25, new Expression(left), high)), not);
		}
		if (not)
			throw unexpected();
		return left;
	}

	private static Expression negate(Expression e, boolean not)
	{
		if (not)
			e.negated = true;
		return e;
	}

	Expression expression() throws SchemaException
	{
		Expression e = term();
		while (true)
		{
			if (accept("+"))
				e = new Expression(11, e, term());
			else if (accept("-"))
				e = new Expression(12, e, term());
			else if (accept("||"))
			{
				e = new Expression(15, e, term());
				e.dataType = Types.VARCHAR;
			}
			else
				return e;
		}
	}

	private Expression term() throws SchemaException
	{
		Expression e = factor();
		while (true)
		{
			if (accept("*"))
				e = new Expression(13, e, factor());
			else if (accept("/"))
				e = new Expression(14, e, factor());
			else
				return e;
		}
	}

	private static final java.util.List<String> AGGREGATES = java.util.Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX");

	private Expression factor() throws SchemaException
	{
		String t = next();
		if (t.length() == 0)
			throw unexpected();
		if (t.equals("("))
		{
			Expression e = condition();
			expect(")");
			return e;
		}
		if (t.equals("-"))
			return new Expression(10, factor(), null);
		if (t.equals("?"))
		{
			Expression p = new Expression(9, null);
			p.constant = false;
			parameters.add(p);
			return p;
		}
		if (t.startsWith("'") && t.length() > 1)
		{
			Expression v = new Expression(1, t.substring(1, t.length() - 1).replace("''", "'"));
			v.dataType = Types.VARCHAR;
			return v;
		}
		if (Character.isDigit(t.charAt(0)) || t.charAt(0) == '.')
		{
			Object n = t.contains(".") || t.contains("E") || t.contains("e") ? (Object) new BigDecimal(t) : (t.length() < 10 ? (Object) Integer.valueOf(t) : (Object) Long.valueOf(t));
			Expression v = new Expression(1, n);
			v.dataType = n instanceof Integer ? Types.INTEGER : n instanceof Long ? Types.BIGINT : Types.DECIMAL;
			return v;
		}
		if (t.equalsIgnoreCase("CURRENT_DATE") || t.equalsIgnoreCase("CURRENT_TIMESTAMP") || t.equalsIgnoreCase("NOW"))
		{
			if (t.equalsIgnoreCase("NOW"))
			{
				expect("(");
				expect(")");
			}
			Expression f = new Expression(7, null);
			f.columnName = t.equalsIgnoreCase("CURRENT_DATE") ? "CURRENT_DATE" : "CURRENT_TIMESTAMP";
			f.dataType = t.equalsIgnoreCase("CURRENT_DATE") ? Types.DATE : Types.TIMESTAMP;
			return f;
		}
		if (t.equalsIgnoreCase("NULL"))
			return new Expression(1, (Object) null);
		if (t.equalsIgnoreCase("TRUE") || t.equalsIgnoreCase("FALSE"))
		{
			Expression v = new Expression(1, Boolean.valueOf(t));
			v.dataType = Types.BOOLEAN;
			return v;
		}
		int aggregate = AGGREGATES.indexOf(t.toUpperCase(java.util.Locale.ROOT));
		if (aggregate >= 0 && accept("("))
		{
			// COUNT(*), COUNT, SUM, AVG, MIN and MAX of an operand: kinds 40 to 44
			Expression a = new Expression(40 + aggregate, aggregate == 0 && accept("*") ? null : expression(), null);
			a.constant = false;
			expect(")");
			return a;
		}
		if (!isName(t))
		{
			pushback = t;
			throw unexpected();
		}
		pushback = t;
		String first = name();
		if (accept("."))
		{
			String second = name();
			if (accept("."))
				return column(first, second, name());
			return column(null, first, second);
		}
		return column(null, null, first);
	}

	// ---------------- INSERT, UPDATE, DELETE ----------------

	CompiledStatement compileInsert() throws SchemaException
	{
		expect("INTO");
		BaseTableAccess access = tableRef(false);
		BaseStatement table = access.getStatement();
		int[] columns;
		if (accept("("))
		{
			ArrayList<Integer> list = new ArrayList<Integer>();
			do
			{
				String n = name();
				int c = columnIndex(access, n);
				if (c < 0)
					throw ErrorFactory.withArgument(28, n);
				list.add(c);
			}
			while (accept(","));
			expect(")");
			columns = list.stream().mapToInt(Integer::intValue).toArray();
		}
		else
		{
			columns = new int[table.columnCount];
			for (int c = 0; c < columns.length; c++)
				columns[c] = c;
		}
		expect("VALUES");
		expect("(");
		ArrayList<Expression> values = new ArrayList<Expression>();
		do
			values.add(expression());
		while (accept(","));
		expect(")");
		end();
		if (values.size() != columns.length)
			throw ErrorFactory.forCode(30);
		CompiledStatement cs = dml(1, 1, table, access);
		cs.columnIndexes = columns;
		cs.valueExprs = values.toArray(new Expression[0]);
		cs.parameters = parameters.toArray(new Expression[0]);
		cs.flags = table.newColumnFlags();
		boolean simple = true;
		for (int i = 0; i < columns.length; i++)
		{
			cs.flags[columns[i]] = true;
			simple &= cs.valueExprs[i].kind == 9;
		}
		cs.description = new CompiledStatement.Description(columns, simple);
		if (table instanceof RowTable)
		{
			// a bulk load of the service's table sends rows of the inserted columns, in their order
			TableMetadata meta = ((RowTable) table).metadata;
			Column[] batchColumns = new Column[columns.length];
			for (int i = 0; i < columns.length; i++)
				batchColumns[i] = meta.getColumn(columns[i]);
			cs.batch = new AbstractResultCursor.ResultSetDescriptor(meta, batchColumns, null, null, RowBatch.KIND_SIMPLE, -1, false, 0);
		}
		return cs;
	}

	CompiledStatement compileUpdate() throws SchemaException
	{
		BaseTableAccess access = tableRef(false);
		BaseStatement table = access.getStatement();
		expect("SET");
		ArrayList<Integer> columns = new ArrayList<Integer>();
		ArrayList<Expression> values = new ArrayList<Expression>();
		do
		{
			String n = name();
			int c = columnIndex(access, n);
			if (c < 0)
				throw ErrorFactory.withArgument(28, n);
			expect("=");
			columns.add(c);
			values.add(expression());
		}
		while (accept(","));
		CompiledStatement cs = dml(3, 3, table, access);
		cs.columnIndexes = columns.stream().mapToInt(Integer::intValue).toArray();
		cs.valueExprs = values.toArray(new Expression[0]);
		BaseTableAccess[] tables = { access };
		for (Expression v : cs.valueExprs)
			bindExpression(v, tables);
		where(cs, access);
		cs.flags = table.newColumnFlags();
		for (int c : cs.columnIndexes)
			cs.flags[c] = true;
		cs.description = new CompiledStatement.Description(cs.columnIndexes, cs.filter != null && cs.filter.kind == 21 && cs.filter.right.kind == 9);
		return cs;
	}

	CompiledStatement compileDelete() throws SchemaException
	{
		expect("FROM");
		BaseTableAccess access = tableRef(false);
		CompiledStatement cs = dml(4, 4, access.getStatement(), access);
		where(cs, access);
		boolean simple = cs.filter != null && cs.filter.kind == 21 && cs.filter.right.kind == 9 && cs.filter.left.kind == 2;
		cs.description = new CompiledStatement.Description(simple ? new int[] { cs.filter.left.columnIndex } : new int[0], simple);
		return cs;
	}

	private CompiledStatement dml(int type, int kind, BaseStatement table, BaseTableAccess access) throws SchemaException
	{
		CompiledStatement cs = new CompiledStatement(session.lookupSchema(null));
		cs.type = type;
		cs.kind = kind;
		cs.statement = table;
		cs.table = access;
		return cs;
	}

	private void where(CompiledStatement cs, BaseTableAccess access) throws SchemaException
	{
		if (accept("WHERE"))
		{
			Expression cond = condition();
			bindExpression(cond, new BaseTableAccess[] { access });
			cs.filter = cond;
			if (access instanceof CloudTableScan)
				((CloudTableScan) access).setFilter(session, Condition.of(cond));
		}
		end();
		cs.parameters = parameters.toArray(new Expression[0]);
	}

	// ---------------- CALL and others ----------------

	CompiledStatement compileCall() throws SchemaException
	{
		CompiledStatement procedure = compileProcedureCall();
		if (procedure != null)
			return procedure;
		Expression value = expression();
		end();
		CompiledStatement cs = new CompiledStatement(session.lookupSchema(null));
		cs.type = 7;
		cs.kind = 7;
		cs.paramExpr = value;
		cs.parameters = parameters.toArray(new Expression[0]);
		return cs;
	}

	/**
	 * CALL [schema.]procedure(values) of a procedure of the service: run by its adapter (kind 10)
	 * with the values in the order of the procedure's parameters. Null when the name is no such
	 * procedure; the text is then read again as an expression.
	 */
	private CompiledStatement compileProcedureCall() throws SchemaException
	{
		String first = peek();
		if (!isName(first) || database.metadata == null)
			return null;
		int mark = tokens.getPosition();
		next();
		String schemaName = null, name = first;
		if (accept("."))
		{
			schemaName = first;
			name = next();
		}
		if (!peek().equals("("))
		{
			tokens.seek(mark);
			pushback = first;
			return null;
		}
		for (int s = 0; s < database.metadata.getSchemaCount(); s++)
		{
			ViewMetadata view = database.metadata.getSchemaAt(s);
			AbstractCloudAdapter adapter = session.getAdapterStatement(view.getName());
			if (adapter == null || schemaName != null && !view.getName().equalsIgnoreCase(unquote(schemaName)))
				continue;
			for (ProcedureMetadata meta : view.getSchemaCache(adapter).values())
			{
				if (!meta.getName().equalsIgnoreCase(unquote(name)))
					continue;
				adapter.createTable(meta);
				expect("(");
				ArrayList<Expression> values = new ArrayList<Expression>();
				if (!accept(")"))
				{
					do
						values.add(expression());
					while (accept(","));
					expect(")");
				}
				end();
				if (values.size() > meta.getColumnCount())
					throw ErrorFactory.forCode(30);
				CompiledStatement cs = new CompiledStatement(session.lookupSchema(null));
				cs.type = 7;
				cs.kind = 10;
				cs.adapterStatement = meta;
				cs.tableRef = new SchemaRef(view.getName(), null);
				cs.columnMetas = new ColumnMeta[meta.getColumnCount()];
				for (int c = 0; c < cs.columnMetas.length; c++)
					cs.columnMetas[c] = meta.getColumn(c);
				cs.valueExprs = values.toArray(new Expression[0]);
				cs.parameters = parameters.toArray(new Expression[0]);
				return cs;
			}
		}
		tokens.seek(mark);
		pushback = first;
		return null;
	}

	private static String unquote(String t)
	{
		return t.startsWith("\"") ? t.substring(1, t.length() - 1).replace("\"\"", "\"") : t;
	}

	/** MERGE needs matching rows against a source query, which the engine does not do. */
	CompiledStatement compileMerge() throws SchemaException
	{
		throw ErrorFactory.createWithValue(11, "MERGE");
	}

	/** EXPLAIN PLAN FOR a query: run as a command that describes the query's tables. */
	CompiledStatement compileExtended() throws SchemaException
	{
		while (peek().length() != 0 && !peek().equals(";"))
			next();
		end();
		return new CompiledStatement(session.lookupSchema(null));
	}

	// ---------------- views ----------------

	/** Parses a view's query; its blocks are kept for the view. */
	void parse() throws SchemaException
	{
		expect("SELECT");
		Query q = select();
		blocks.add(new ParamDescriptor(q, null));
	}

	ParamDescriptor getRootScope()
	{
		return blocks.isEmpty() ? null : blocks.get(blocks.size() - 1);
	}

	/** The main block of the view: the root query, checked against the schemas it may use. */
	ParamDescriptor buildBlock(ParamDescriptor root, AccessControl.Grant[] allowed, boolean main, int kind) throws SchemaException
	{
		if (root == null)
			throw ErrorFactory.forCode(kind);
		ArrayList<BaseStatement> tables = new ArrayList<BaseStatement>();
		for (Query q = root.query; q != null; q = q.next)
			q.collectStatements(tables);
		for (BaseStatement table : tables)
			if (!java.util.Arrays.asList(allowed).contains(table.grant.owner))
				throw ErrorFactory.forCode(227);
		return root;
	}

	void bindTo(QueryStatement statement)
	{
		this.view = statement;
		for (ParamDescriptor block : blocks)
			if (block.query.tables.length > 0)
				block.referencedStatement = block.query.tables[0].getStatement();
	}

	ParamDescriptor[] getBlocks()
	{
		return blocks.toArray(new ParamDescriptor[0]);
	}
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DataSource;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.BatchContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Compiles SQL text into statements (after HSQLDB's ParserDQL, ParserDML and ParserCommand):
 * SELECT with joins, WHERE, GROUP BY, HAVING, DISTINCT, ORDER BY, LIMIT and OFFSET, subqueries,
 * CASE, UNION, EXCEPT and INTERSECT; INSERT,
 * UPDATE and DELETE; COMMIT, ROLLBACK, SET AUTOCOMMIT and SET SCHEMA.
 */
public class StatementParser {

    static final SqlTypes BOOLEAN = SqlTypes.fromJdbcType(Types.BOOLEAN);
    static final SqlTypes DOUBLE = SqlTypes.fromJdbcType(Types.DOUBLE);
    static final SqlTypes DECIMAL = SqlTypes.fromJdbcType(Types.DECIMAL);
    static final SqlTypes NULL = SqlTypes.fromJdbcType(Types.NULL);

    final SqlSession session;
    public final SessionCatalog scanner;
    /** The parse options the parser was made with, handed on to the parsers it makes. */
    final int config;
    SqlContextOptions context;
    /** The table sources names are resolved against, the innermost query's last. */
    private final List<List<CacheBinding>> scopes = new ArrayList<>();

    public StatementParser(SqlSession session, SessionCatalog scanner) {
        this(session, scanner, 0);
    }

    public StatementParser(SqlSession session, SessionCatalog scanner, int config) {
        this.session = session;
        this.scanner = scanner;
        this.config = config;
    }

    public void reset(String sql) {
        scanner.reset(sql);
        context = new SqlContextOptions();
        scopes.clear();
    }

    /** Starts a new compile context for a query read on its own. */
    public void prepareScope() {
        context = new SqlContextOptions();
        scopes.clear();
    }

    /** Compiles the one statement of the text; the statement type the request expects is not checked. */
    public CachedStatement compileStatement(int type) {
        CachedStatement statement = statement();
        if (scanner.is(";")) {
            scanner.next();
        }
        if (scanner.tokenType != SessionCatalog.EOF) {
            throw unexpected();
        }
        statement.setCompileTimestamp(session.database.schemaManager.schemaChangeTimestamp);
        return statement;
    }

    /** Compiles every statement of a script, statements separated by semicolons. */
    public List<CachedStatement> compileStatements(String sql, QueryResult request, SqlSession session) {
        reset(sql);
        List<CachedStatement> list = new ArrayList<>();
        while (scanner.tokenType != SessionCatalog.EOF) {
            if (scanner.is(";")) {
                scanner.next();
                continue;
            }
            int start = scanner.tokenStart;
            context = new SqlContextOptions();
            CachedStatement statement = statement();
            statement.setSql(sql.substring(start, scanner.tokenStart).trim());
            statement.setCompileTimestamp(session.database.schemaManager.schemaChangeTimestamp);
            list.add(statement);
            if (scanner.tokenType != SessionCatalog.EOF && !scanner.is(";")) {
                throw unexpected();
            }
        }
        return list;
    }

    /** A table of the rows of the query the text holds, of the given table type. */
    public QueryTable createQueryTable(ColumnRef tableRef, int type) {
        SqlStatement query = queryExpression();
        QueryTable table = new QueryTable(session.database, tableRef, 2, query, null, 0, 0);
        table.type = type;
        table.resolveColumns();
        return table;
    }

    private CachedStatement statement() {
        String start = scanner.sql;
        CachedStatement statement;
        if (scanner.is("SELECT") || scanner.is("(") || scanner.is("VALUES")) {
            statement = new QueryStatement(queryExpression(), parameters());
        } else if (scanner.is("INSERT")) {
            statement = insert();
        } else if (scanner.is("UPDATE")) {
            statement = update();
        } else if (scanner.is("DELETE")) {
            statement = delete();
        } else if (scanner.is("BULK")) {
            statement = bulk();
        } else if (scanner.is("COMMIT") || scanner.is("ROLLBACK")) {
            boolean commit = scanner.is("COMMIT");
            scanner.next();
            accept("WORK");
            statement = new SessionCommand(commit ? SessionCommand.COMMIT : SessionCommand.ROLLBACK, null);
        } else if (scanner.is("SET")) {
            scanner.next();
            if (accept("AUTOCOMMIT")) {
                boolean on = accept("TRUE") || accept("ON");
                if (!on && !accept("FALSE") && !accept("OFF")) {
                    throw unexpected();
                }
                statement = new SessionCommand(SessionCommand.AUTOCOMMIT, on);
            } else if (accept("SCHEMA")) {
                String name = scanner.tokenType == SessionCatalog.STRING ? scanner.token : name();
                if (scanner.tokenType == SessionCatalog.STRING) {
                    scanner.next();
                }
                statement = new SessionCommand(SessionCommand.SCHEMA, name);
            } else {
                throw unexpected();
            }
        } else {
            throw unexpected();
        }
        if (statement.getSql() == null) {
            statement.setSql(start);
        }
        return statement;
    }

    private ResultDescriptor parameters() {
        ResultDescriptor d = ResultDescriptor.createForParameters(context.parameters.size());
        for (int i = 0; i < d.types.length; i++) {
            SqlTypes type = context.parameters.get(i).valueType;
            d.types[i] = type == null ? SqlTypes.TEXT_TYPE : type;
        }
        return d;
    }

    // ---- queries

    SqlStatement queryExpression() {
        SqlStatement query;
        if (scanner.is("(")) {
            scanner.next();
            query = queryExpression();
            expect(")");
        } else {
            query = querySpecification();
        }
        while (scanner.is("UNION") || scanner.is("EXCEPT") || scanner.is("INTERSECT")) {
            int kind = scanner.is("UNION") ? UnionStatement.UNION : scanner.is("EXCEPT") ? UnionStatement.EXCEPT : UnionStatement.INTERSECT;
            scanner.next();
            boolean all = accept("ALL");
            if (!all) {
                accept("DISTINCT");
            }
            SqlStatement right;
            if (accept("(")) {
                right = queryExpression();
                expect(")");
            } else {
                right = querySpecification();
            }
            query = new UnionStatement(query, right, kind, all);
            if (right instanceof ScanStatement) {
                ((UnionStatement) query).takeOrder((ScanStatement) right);
            }
        }
        return query;
    }

    private ScanStatement querySpecification() {
        ScanStatement query = new ScanStatement();
        List<CacheBinding> scope = new ArrayList<>();
        scopes.add(scope);
        try {
            if (accept("VALUES")) {
                query.selectList = valuesRow();
                query.resolve(null);
                return query;
            }
            expect("SELECT");
            query.distinct = accept("DISTINCT");
            accept("ALL");
            if (accept("TOP")) {
                query.limit = ((Number) literalValue()).longValue();
            }
            int selectStart = scanner.tokenStart;
            skipSelectList();
            int selectEnd = scanner.tokenStart;
            DatabaseConnection join = null;
            if (accept("FROM")) {
                join = fromClause(query, scope);
            }
            // the select list is read once the sources it names are known
            SessionCatalogState after = new SessionCatalogState(scanner);
            scanner.position = selectStart;
            scanner.next();
            query.selectList = selectList(scope);
            if (scanner.tokenStart != selectEnd) {
                throw unexpected(); // the list must be read up to where it ends
            }
            after.restore(scanner);
            DatabaseConnection where = join;
            if (accept("WHERE")) {
                where = LogicalCondition.and(where, condition());
            }
            if (accept("GROUP")) {
                expect("BY");
                List<DatabaseConnection> group = new ArrayList<>();
                do {
                    group.add(expression());
                } while (accept(","));
                query.groupBy = group.toArray(DatabaseConnection.EMPTY);
            }
            if (accept("HAVING")) {
                query.having = condition();
            }
            if (accept("ORDER")) {
                expect("BY");
                List<OrderByKey> keys = new ArrayList<>();
                do {
                    DatabaseConnection e = orderExpression(query.selectList);
                    boolean descending = accept("DESC");
                    if (!descending) {
                        accept("ASC");
                    }
                    boolean nullsLast = descending;
                    if (accept("NULLS")) {
                        nullsLast = accept("LAST");
                        if (!nullsLast) {
                            expect("FIRST");
                        }
                    }
                    keys.add(new OrderByKey(e, descending, nullsLast));
                } while (accept(","));
                query.orderBy = keys.toArray(new OrderByKey[0]);
            }
            if (accept("LIMIT")) {
                query.limit = ((Number) literalValue()).longValue();
                if (accept("OFFSET")) {
                    query.offset = ((Number) literalValue()).longValue();
                }
            }
            if (accept("OFFSET")) {
                query.offset = ((Number) literalValue()).longValue();
                if (!accept("ROWS")) {
                    accept("ROW");
                }
            }
            if (accept("FETCH")) {
                if (!accept("FIRST")) {
                    expect("NEXT");
                }
                query.limit = scanner.tokenType == SessionCatalog.NUMBER ? ((Number) literalValue()).longValue() : 1;
                if (!accept("ROWS")) {
                    expect("ROW");
                }
                expect("ONLY");
            }
            query.sources = scope.toArray(new CacheBinding[0]);
            query.resolve(where);
            return query;
        } finally {
            scopes.remove(scopes.size() - 1);
        }
    }

    /** The position the scanner is at, to go back to. */
    private static final class SessionCatalogState {
        final int position, tokenStart, tokenType;
        final String token;
        final Object value;

        SessionCatalogState(SessionCatalog s) {
            position = s.position;
            tokenStart = s.tokenStart;
            tokenType = s.tokenType;
            token = s.token;
            value = s.value;
        }

        void restore(SessionCatalog s) {
            s.position = position;
            s.tokenStart = tokenStart;
            s.tokenType = tokenType;
            s.token = token;
            s.value = value;
        }
    }

    /** Moves past the select list, to the FROM clause or the end of the query. */
    private void skipSelectList() {
        int depth = 0;
        while (scanner.tokenType != SessionCatalog.EOF) {
            if (scanner.is("(")) {
                depth++;
            } else if (scanner.is(")")) {
                if (depth == 0) {
                    return;
                }
                depth--;
            } else if (depth == 0 && (scanner.is("FROM") || scanner.is(";") || scanner.is("WHERE") || scanner.is("ORDER")
                    || scanner.is("GROUP") || scanner.is("UNION") || scanner.is("EXCEPT") || scanner.is("INTERSECT")
                    || scanner.is("LIMIT") || scanner.is("OFFSET") || scanner.is("FETCH"))) {
                return;
            }
            scanner.next();
        }
    }

    private DatabaseConnection[] selectList(List<CacheBinding> scope) {
        List<DatabaseConnection> list = new ArrayList<>();
        do {
            if (scanner.is("*")) {
                scanner.next();
                for (CacheBinding source : scope) {
                    addAllColumns(source, list);
                }
                continue;
            }
            if (scanner.isName()) {
                SessionCatalogState state = new SessionCatalogState(scanner);
                String qualifier = name();
                if (accept(".") && scanner.is("*")) {
                    scanner.next();
                    CacheBinding source = findSource(qualifier);
                    if (source == null) {
                        throw ErrorFactory.error(5501, qualifier);
                    }
                    addAllColumns(source, list);
                    continue;
                }
                state.restore(scanner);
            }
            DatabaseConnection e = expression();
            if (accept("AS") || scanner.tokenType == SessionCatalog.QUOTED_NAME || scanner.tokenType == SessionCatalog.NAME && !isReserved(scanner.token)) {
                e = new EntityExpression(e, name());
            } else if (scanner.tokenType == SessionCatalog.STRING) {
                e = new EntityExpression(e, scanner.token);
                scanner.next();
            }
            list.add(e);
        } while (accept(","));
        return list.toArray(DatabaseConnection.EMPTY);
    }

    private static void addAllColumns(CacheBinding source, List<DatabaseConnection> list) {
        for (int i = 0; i < source.getTable().getColumnCount(); i++) {
            list.add(new ColumnReference(source, i));
        }
    }

    private DatabaseConnection[] valuesRow() {
        List<DatabaseConnection> list = new ArrayList<>();
        expect("(");
        do {
            list.add(expression());
        } while (accept(","));
        expect(")");
        return list.toArray(DatabaseConnection.EMPTY);
    }

    private DatabaseConnection orderExpression(DatabaseConnection[] selectList) {
        if (scanner.tokenType == SessionCatalog.NUMBER) {
            int position = ((Number) scanner.value).intValue();
            scanner.next();
            if (position < 1 || position > selectList.length) {
                throw ErrorFactory.error(5576, String.valueOf(position));
            }
            return selectList[position - 1];
        }
        if (scanner.isName()) {
            String name = scanner.token;
            for (DatabaseConnection e : selectList) {
                if (e instanceof EntityExpression && ((EntityExpression) e).getName().equals(name)) {
                    scanner.next();
                    return e;
                }
            }
        }
        return expression();
    }

    /** The FROM clause: the sources in join order; returns the conditions of its inner joins. */
    private DatabaseConnection fromClause(ScanStatement query, List<CacheBinding> scope) {
        DatabaseConnection conditions = null;
        scope.add(tableSource());
        while (true) {
            if (accept(",")) {
                scope.add(tableSource());
                continue;
            }
            boolean left = false, right = false, full = false, cross = false;
            if (accept("LEFT")) {
                left = true;
                accept("OUTER");
            } else if (accept("RIGHT")) {
                right = true;
                accept("OUTER");
            } else if (accept("FULL")) {
                full = true;
                accept("OUTER");
            } else if (accept("CROSS")) {
                cross = true;
            } else {
                accept("INNER");
            }
            if (!accept("JOIN")) {
                break;
            }
            CacheBinding source = tableSource();
            scope.add(source);
            DatabaseConnection on = null;
            if (!cross) {
                expect("ON");
                on = condition();
            }
            if (right) {
                // A RIGHT JOIN B is B LEFT JOIN A; only the join of two sources is turned around
                if (scope.size() != 2) {
                    throw ErrorFactory.error(1551, "RIGHT JOIN");
                }
                scope.remove(1);
                scope.add(0, source);
                scope.get(1).applyOptions(true, false);
                scope.get(1).startKeys[0].addCondition(on);
            } else if (left || full) {
                source.applyOptions(true, false);
                source.startKeys[0].addCondition(on);
                if (full) {
                    query.fullJoinSource = source;
                    query.fullJoinCondition = on;
                }
            } else {
                conditions = LogicalCondition.and(conditions, on);
            }
        }
        return conditions;
    }

    /** A table, or a query in parentheses, with its correlation name and column names. */
    private CacheBinding tableSource() {
        BaseTable table;
        String alias = null;
        if (accept("(")) {
            SqlStatement query = queryExpression();
            expect(")");
            ColumnRef name = session.database.catalog.newTempName();
            QueryTable derived = new QueryTable(session.database, name, 2, query, null, 0, scopes.size());
            derived.resolveColumns();
            table = derived;
        } else {
            table = tableName();
            alias = table.getName().name;
        }
        if (accept("AS") || scanner.tokenType == SessionCatalog.QUOTED_NAME || scanner.tokenType == SessionCatalog.NAME && !isReserved(scanner.token)) {
            alias = name();
        }
        BatchContext columnNames = null;
        ColumnRef[] columnRefs = null;
        if (alias != null && scanner.is("(") ) {
            scanner.next();
            columnNames = new BatchContext();
            List<ColumnRef> refs = new ArrayList<>();
            do {
                String column = name();
                columnNames.add(column);
                refs.add(new ColumnRef(column, true, 9));
            } while (accept(","));
            expect(")");
            columnRefs = refs.toArray(new ColumnRef[0]);
        }
        scanner.currentAlias = alias;
        ColumnRef aliasRef = alias == null ? null : new ColumnRef(alias, true, 3);
        if (table instanceof UpdatableTable) {
            return new ScanPlan(table, aliasRef, columnNames, columnRefs, context);
        }
        return new CacheBinding(table, aliasRef, columnNames, columnRefs, context);
    }

    /** The table the (possibly schema-qualified) name names. */
    private BaseTable tableName() {
        List<String> parts = new ArrayList<>();
        List<Boolean> quoted = new ArrayList<>();
        do {
            quoted.add(scanner.tokenType == SessionCatalog.QUOTED_NAME);
            parts.add(name());
        } while (accept("."));
        String name = parts.get(parts.size() - 1);
        String schema = parts.size() > 1 ? parts.get(parts.size() - 2) : null;
        if ("INFORMATION_SCHEMA".equalsIgnoreCase(schema)) {
            BaseTable system = session.database.systemTables.getTable(session, name.toUpperCase(Locale.ROOT));
            if (system != null) {
                return system;
            }
        }
        BaseTable table = findTable(name, schema == null ? session.getDefaultSchema().name : schema);
        if (table == null && schema == null) {
            table = findTable(name, null);
        }
        if (table == null && schema == null) {
            table = session.database.systemTables.getTable(session, name.toUpperCase(Locale.ROOT));
        }
        if (table == null) {
            throw ErrorFactory.error(5501, name);
        }
        return table;
    }

    /** The table of the name in the schema (any schema when null), matched exactly or else ignoring case. */
    private BaseTable findTable(String name, String schema) {
        BaseTable exact = null, folded = null;
        for (BaseTable t : session.database.schemaManager.allTables()) {
            ColumnRef tableName = t.getName();
            if (schema != null && !tableName.getSchemaName().equalsIgnoreCase(schema)) {
                continue;
            }
            if (tableName.name.equals(name)) {
                exact = t;
                break;
            }
            if (folded == null && tableName.name.equalsIgnoreCase(name)) {
                folded = t;
            }
        }
        return exact != null ? exact : folded;
    }

    // ---- data changes

    private CachedStatement insert() {
        expect("INSERT");
        expect("INTO");
        BaseTable table = tableName();
        int[] columnIds;
        if (scanner.is("(") && !isQueryStart()) {
            scanner.next();
            List<Integer> ids = new ArrayList<>();
            do {
                String column = name();
                int i = findColumnIgnoringCase(table, column);
                if (i < 0) {
                    throw ErrorFactory.error(5501, column);
                }
                ids.add(i);
            } while (accept(","));
            expect(")");
            columnIds = ids.stream().mapToInt(Integer::intValue).toArray();
        } else {
            columnIds = new int[table.getColumnCount()];
            for (int i = 0; i < columnIds.length; i++) {
                columnIds[i] = i;
            }
        }
        boolean[] flags = new boolean[table.getColumnCount()];
        for (int id : columnIds) {
            flags[id] = true;
        }
        CacheBinding target = new CacheBinding(table, null, null, null, null);
        BaseStatement statement = new BaseStatement(BaseStatement.INSERT, new CacheBinding[] {target}, table, target,
                new CacheBinding[] {target}, columnIds, null, flags, context);
        if (accept("VALUES")) {
            List<DatabaseConnection[]> rows = new ArrayList<>();
            do {
                DatabaseConnection[] row = valuesRow();
                if (row.length != columnIds.length) {
                    throw ErrorFactory.error(5546);
                }
                for (int i = 0; i < row.length; i++) {
                    typeParameter(row[i], table.getColumnDefs()[columnIds[i]]);
                }
                rows.add(row);
            } while (accept(","));
            statement.valueRows = rows.toArray(new DatabaseConnection[0][]);
        } else {
            statement.insertQuery = queryExpression();
            if (statement.insertQuery.getColumnCount() != columnIds.length) {
                throw ErrorFactory.error(5546);
            }
        }
        statement.rowDescriptor = parameters();
        return statement;
    }

    /**
     * The bulk load a bulk load object opens: "BULK operation sessionId table columns" with the
     * operation INSERT (1), DELETE (2) or UPDATE (3) and the columns comma separated in the order
     * of the rows sent ("null" for all columns of the table). A source that takes no bulk jobs
     * (batch size 0) refuses it.
     */
    private CachedStatement bulk() {
        expect("BULK");
        int kind = accept("INSERT") ? 1 : accept("DELETE") ? 2 : accept("UPDATE") ? 3 : 0;
        if (kind == 0) {
            throw unexpected();
        }
        // the session id: the load runs in this session
        scanner.next();
        BaseTable table = tableName();
        TableMeta meta = table.getMetadata();
        if (meta == null) {
            // a table of the engine's own (INFORMATION_SCHEMA) has no source
            throw com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorFactory.unsupportedCommand("BULK");
        }
        List<ColumnMetadata2> columns = new ArrayList<>();
        if (scanner.tokenType == SessionCatalog.EOF || accept("NULL")) {
            for (int i = 0; i < table.getColumnCount(); i++) {
                columns.add(meta.getColumn(i));
            }
        } else {
            do {
                String column = name();
                int i = findColumnIgnoringCase(table, column);
                if (i < 0) {
                    throw ErrorFactory.error(5501, column);
                }
                columns.add(meta.getColumn(i));
            } while (accept(","));
        }
        if (session.apiFor(meta).getBulkMaxBatchSize(kind) <= 0) {
            throw com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorFactory.unsupportedCommand("BULK");
        }
        return new BulkLoadStatement(session, table.getName(), table,
                new DataSource.RowSetup(kind, meta, columns.toArray(new ColumnMetadata2[0]), null, null));
    }

    private CachedStatement update() {
        expect("UPDATE");
        CacheBinding target = tableSource();
        BaseTable table = target.getTable();
        List<CacheBinding> scope = new ArrayList<>();
        scope.add(target);
        scopes.add(scope);
        try {
            expect("SET");
            List<Integer> ids = new ArrayList<>();
            List<DatabaseConnection> values = new ArrayList<>();
            do {
                String column = name();
                if (accept(".")) {
                    column = name();
                }
                int i = findColumnIgnoringCase(table, column);
                if (i < 0) {
                    throw ErrorFactory.error(5501, column);
                }
                expect("=");
                DatabaseConnection value = expression();
                typeParameter(value, table.getColumnDefs()[i]);
                ids.add(i);
                values.add(value);
            } while (accept(","));
            DatabaseConnection where = accept("WHERE") ? condition() : null;
            target.filter = where;
            target.startKeys[0].addCondition(where);
            markColumns(target, where);
            markColumns(target, values.toArray(DatabaseConnection.EMPTY));
            int[] columnIds = ids.stream().mapToInt(Integer::intValue).toArray();
            boolean[] flags = new boolean[table.getColumnCount()];
            for (int id : columnIds) {
                flags[id] = true;
            }
            CacheBinding[] sources = {target};
            BaseStatement statement = BatchUpdate.create(session, sources, table, target, sources, columnIds,
                    values.toArray(DatabaseConnection.EMPTY), flags, context);
            statement.rowDescriptor = parameters();
            return statement;
        } finally {
            scopes.remove(scopes.size() - 1);
        }
    }

    private CachedStatement delete() {
        expect("DELETE");
        expect("FROM");
        CacheBinding target = tableSource();
        List<CacheBinding> scope = new ArrayList<>();
        scope.add(target);
        scopes.add(scope);
        try {
            DatabaseConnection where = accept("WHERE") ? condition() : null;
            target.filter = where;
            target.startKeys[0].addCondition(where);
            markColumns(target, where);
            CacheBinding[] sources = {target};
            BaseStatement statement = new BaseStatement(BaseStatement.DELETE, sources, target.getTable(), target, sources,
                    new int[0], DatabaseConnection.EMPTY, new boolean[target.getTable().getColumnCount()], context);
            statement.rowDescriptor = parameters();
            return statement;
        } finally {
            scopes.remove(scopes.size() - 1);
        }
    }

    /** Marks the key columns and the columns the expressions read as read by the source. */
    private static void markColumns(CacheBinding source, DatabaseConnection... expressions) {
        if (source.keyColumnMask == null) {
            return;
        }
        for (DatabaseConnection e : expressions) {
            if (e == null) {
                continue;
            }
            if (e instanceof ColumnReference && ((ColumnReference) e).owner == source) {
                source.keyColumnMask[((ColumnReference) e).columnIndex] = true;
            }
            markColumns(source, e.operands);
        }
    }

    private static int findColumnIgnoringCase(BaseTable table, String name) {
        int i = table.findColumn(name);
        for (int c = 0; i < 0 && c < table.getColumnCount(); c++) {
            if (table.getColumnInfo(c).getName().name.equalsIgnoreCase(name)) {
                i = c;
            }
        }
        return i;
    }

    private boolean isQueryStart() {
        SessionCatalogState state = new SessionCatalogState(scanner);
        scanner.next();
        boolean query = scanner.is("SELECT");
        state.restore(scanner);
        return query;
    }

    // ---- expressions

    DatabaseConnection condition() {
        DatabaseConnection left = andCondition();
        while (accept("OR")) {
            left = new LogicalCondition(DatabaseConnection.OR, left, andCondition());
        }
        return left;
    }

    private DatabaseConnection andCondition() {
        DatabaseConnection left = notCondition();
        while (accept("AND")) {
            left = new LogicalCondition(DatabaseConnection.AND, left, notCondition());
        }
        return left;
    }

    private DatabaseConnection notCondition() {
        if (accept("NOT")) {
            return new LogicalCondition(DatabaseConnection.NOT, notCondition(), null);
        }
        if (accept("EXISTS")) {
            expect("(");
            DatabaseConnection exists = subquery(SubqueryCondition.EXISTS, null);
            expect(")");
            return exists;
        }
        return predicate();
    }

    /**
     * The query at the scanner as a value: its rows go to a work table of the kind HSQLDB gives a
     * subquery of that operation (54 IN: distinct rows indexed, 55 EXISTS: one row is enough).
     */
    private DatabaseConnection subquery(int opType, DatabaseConnection left) {
        SqlStatement query = queryExpression();
        int kind = opType == DatabaseConnection.IN ? 54 : opType == SubqueryCondition.EXISTS ? 55 : 0;
        QueryTable table = new QueryTable(session.database, session.database.catalog.newTempName(), 2, query, null, kind, scopes.size());
        table.resolveColumns();
        if (opType != SubqueryCondition.EXISTS && table.getColumnCount() != 1) {
            throw ErrorFactory.error(5546);
        }
        boolean correlated = query instanceof ScanStatement && ((ScanStatement) query).correlated;
        return new SubqueryCondition(opType, left, table, correlated);
    }

    private DatabaseConnection predicate() {
        DatabaseConnection left = expression();
        if (accept("IS")) {
            boolean not = accept("NOT");
            if (accept("NULL")) {
                return new LogicalCondition(not ? DatabaseConnection.IS_NOT_NULL : DatabaseConnection.IS_NULL, left, null);
            }
            boolean truth = accept("TRUE");
            if (!truth) {
                expect("FALSE");
            }
            DatabaseConnection test = new LogicalCondition(DatabaseConnection.EQUAL, left, new Literal(truth, BOOLEAN));
            return not ? new LogicalCondition(DatabaseConnection.NOT, test, null) : test;
        }
        boolean not = accept("NOT");
        if (accept("LIKE")) {
            DatabaseConnection pattern = expression();
            typeParameter(pattern, SqlTypes.TEXT_TYPE);
            DatabaseConnection escape = null;
            if (accept("ESCAPE")) {
                escape = expression();
            }
            DatabaseConnection like = new LikeCondition(left, pattern, escape);
            return not ? new LogicalCondition(DatabaseConnection.NOT, like, null) : like;
        }
        if (accept("IN")) {
            expect("(");
            if (scanner.is("SELECT")) {
                DatabaseConnection in = subquery(DatabaseConnection.IN, left);
                expect(")");
                return not ? new LogicalCondition(DatabaseConnection.NOT, in, null) : in;
            }
            List<DatabaseConnection> items = new ArrayList<>();
            do {
                DatabaseConnection item = expression();
                typeParameter(item, left.valueType);
                items.add(item);
            } while (accept(","));
            expect(")");
            DatabaseConnection list = new DatabaseConnection(DatabaseConnection.VALUELIST, items.toArray(DatabaseConnection.EMPTY));
            DatabaseConnection in = new LogicalCondition(DatabaseConnection.IN, left, list);
            return not ? new LogicalCondition(DatabaseConnection.NOT, in, null) : in;
        }
        if (accept("BETWEEN")) {
            DatabaseConnection low = expression();
            expect("AND");
            DatabaseConnection high = expression();
            typeParameter(low, left.valueType);
            typeParameter(high, left.valueType);
            DatabaseConnection between = new LogicalCondition(DatabaseConnection.AND,
                    new LogicalCondition(DatabaseConnection.GREATER_EQUAL, left, low),
                    new LogicalCondition(DatabaseConnection.SMALLER_EQUAL, left, high));
            return not ? new LogicalCondition(DatabaseConnection.NOT, between, null) : between;
        }
        if (not) {
            throw unexpected();
        }
        int op = comparison();
        if (op != 0) {
            scanner.next();
            DatabaseConnection right = expression();
            typeParameter(right, left.valueType);
            typeParameter(left, right.valueType);
            return new LogicalCondition(op, left, right);
        }
        return left;
    }

    private int comparison() {
        if (scanner.tokenType != SessionCatalog.SYMBOL) {
            return 0;
        }
        switch (scanner.token) {
            case "=": return DatabaseConnection.EQUAL;
            case "<>": return DatabaseConnection.NOT_EQUAL;
            case "<": return DatabaseConnection.SMALLER;
            case "<=": return DatabaseConnection.SMALLER_EQUAL;
            case ">": return DatabaseConnection.GREATER;
            case ">=": return DatabaseConnection.GREATER_EQUAL;
            default: return 0;
        }
    }

    DatabaseConnection expression() {
        DatabaseConnection left = term();
        while (scanner.is("+") || scanner.is("-") || scanner.is("||")) {
            int op = scanner.is("+") ? DatabaseConnection.ADD : scanner.is("-") ? DatabaseConnection.SUBTRACT : DatabaseConnection.CONCAT;
            scanner.next();
            left = binary(op, left, term());
        }
        return left;
    }

    private DatabaseConnection term() {
        DatabaseConnection left = factor();
        while (scanner.is("*") || scanner.is("/")) {
            int op = scanner.is("*") ? DatabaseConnection.MULTIPLY : DatabaseConnection.DIVIDE;
            scanner.next();
            left = binary(op, left, factor());
        }
        return left;
    }

    private DatabaseConnection binary(int op, DatabaseConnection left, DatabaseConnection right) {
        DatabaseConnection e = new DatabaseConnection(op, left, right);
        if (op == DatabaseConnection.CONCAT) {
            typeParameter(left, SqlTypes.TEXT_TYPE);
            typeParameter(right, SqlTypes.TEXT_TYPE);
            e.valueType = SqlTypes.TEXT_TYPE;
        } else {
            typeParameter(left, right.valueType);
            typeParameter(right, left.valueType);
            e.valueType = numericType(left.valueType, right.valueType);
        }
        return e;
    }

    private static SqlTypes numericType(SqlTypes a, SqlTypes b) {
        if (a == null || !a.isNumber()) {
            return b;
        }
        if (b == null || !b.isNumber()) {
            return a;
        }
        return a.getMaxPrecision() >= b.getMaxPrecision() ? a : b;
    }

    private DatabaseConnection factor() {
        if (scanner.is("-")) {
            scanner.next();
            DatabaseConnection operand = factor();
            if (operand instanceof Literal && operand.value instanceof Number) {
                return new Literal(DatabaseConnection.negate(operand.value), operand.valueType);
            }
            DatabaseConnection e = new DatabaseConnection(DatabaseConnection.NEGATE, operand, null);
            e.valueType = operand.valueType;
            return e;
        }
        if (scanner.is("+")) {
            scanner.next();
            return factor();
        }
        return primary();
    }

    private DatabaseConnection primary() {
        switch (scanner.tokenType) {
            case SessionCatalog.NUMBER: {
                Object v = scanner.value;
                scanner.next();
                return new Literal(v, v instanceof Integer ? SqlTypes.INTEGER_TYPE : v instanceof Long ? SqlTypes.DEFAULT_KEY_TYPE
                        : v instanceof Double ? DOUBLE : DECIMAL);
            }
            case SessionCatalog.STRING: {
                Object v = scanner.value;
                scanner.next();
                return new Literal(v, SqlTypes.TEXT_TYPE);
            }
            case SessionCatalog.PARAMETER:
                scanner.next();
                return context.newParameter();
            case SessionCatalog.SYMBOL:
                if (accept("(")) {
                    if (scanner.is("SELECT")) {
                        DatabaseConnection scalar = subquery(SubqueryCondition.SCALAR_SUBQUERY, null);
                        expect(")");
                        return scalar;
                    }
                    DatabaseConnection e = condition();
                    expect(")");
                    return e;
                }
                throw unexpected();
            case SessionCatalog.NAME:
            case SessionCatalog.QUOTED_NAME:
                if (scanner.tokenType == SessionCatalog.NAME && scanner.is("CASE")) {
                    return caseExpression();
                }
                return nameOrFunction();
            default:
                throw unexpected();
        }
    }

    /** CASE [value] WHEN ... THEN ... [ELSE ...] END; with a value, each WHEN compares with it. */
    private DatabaseConnection caseExpression() {
        expect("CASE");
        DatabaseConnection operand = scanner.is("WHEN") ? null : expression();
        List<DatabaseConnection> pairs = new ArrayList<>();
        while (accept("WHEN")) {
            DatabaseConnection when = operand == null ? condition() : expression();
            if (operand != null) {
                typeParameter(when, operand.valueType);
                when = new LogicalCondition(DatabaseConnection.EQUAL, operand, when);
            }
            expect("THEN");
            pairs.add(when);
            pairs.add(expression());
        }
        if (pairs.isEmpty()) {
            throw unexpected();
        }
        DatabaseConnection otherwise = accept("ELSE") ? expression() : null;
        expect("END");
        return new CaseExpression(pairs.toArray(DatabaseConnection.EMPTY), otherwise);
    }

    private DatabaseConnection nameOrFunction() {
        boolean quoted = scanner.tokenType == SessionCatalog.QUOTED_NAME;
        String first = scanner.token;
        if (!quoted) {
            switch (first) {
                case "NULL":
                    scanner.next();
                    return new Literal(null, NULL);
                case "TRUE":
                case "FALSE":
                    scanner.next();
                    return new Literal(first.equals("TRUE"), BOOLEAN);
                case "CURRENT_SCHEMA":
                    scanner.next();
                    return new Literal(session.getDefaultSchema().name, SqlTypes.TEXT_TYPE);
                case "CURRENT_USER":
                case "USER":
                    scanner.next();
                    if (accept("(")) expect(")"); // {fn USER()}
                    return new Literal(session.getUsername(), SqlTypes.TEXT_TYPE);
                case "CURRENT_DATE":
                case "CURRENT_TIME":
                case "CURRENT_TIMESTAMP":
                    scanner.next();
                    return new FunctionCall(first, DatabaseConnection.EMPTY, null);
                default:
                    break;
            }
        }
        scanner.next();
        if (!quoted && scanner.is("(")) {
            return function(first);
        }
        if (!quoted && scanner.tokenType == SessionCatalog.STRING
                && (first.equals("DATE") || first.equals("TIME") || first.equals("TIMESTAMP"))) {
            // a typed literal: DATE '2000-01-02' is CAST('2000-01-02' AS DATE)
            DatabaseConnection text = primary();
            return new FunctionCall("CAST", new DatabaseConnection[] {text}, SqlTypes.create(SqlTypes.typeCodeOf(first), 0, 0));
        }
        List<String> parts = new ArrayList<>();
        parts.add(first);
        while (accept(".")) {
            parts.add(name());
        }
        return column(parts);
    }

    private DatabaseConnection function(String name) {
        expect("(");
        int aggregate = name.equals("COUNT") ? AggregateFunction.COUNT : name.equals("SUM") ? AggregateFunction.SUM
                : name.equals("MIN") ? AggregateFunction.MIN : name.equals("MAX") ? AggregateFunction.MAX
                : name.equals("AVG") ? AggregateFunction.AVG : 0;
        if (aggregate != 0) {
            boolean distinct = accept("DISTINCT");
            accept("ALL");
            DatabaseConnection operand = null;
            if (aggregate == AggregateFunction.COUNT && scanner.is("*")) {
                scanner.next();
            } else {
                operand = expression();
            }
            expect(")");
            return new AggregateFunction(aggregate, operand, distinct);
        }
        List<DatabaseConnection> args = new ArrayList<>();
        if (name.equals("CAST")) {
            args.add(expression());
            expect("AS");
            SqlTypes target = typeName();
            expect(")");
            return new FunctionCall("CAST", args.toArray(DatabaseConnection.EMPTY), target);
        }
        if (name.equals("TIMESTAMPADD") || name.equals("TIMESTAMPDIFF")) {
            args.add(new Literal(name(), SqlTypes.TEXT_TYPE)); // the interval keyword, e.g. SQL_TSI_DAY
            expect(",");
        }
        if (name.equals("POSITION")) {
            args.add(expression());
            expect("IN");
            args.add(expression());
        } else if (!scanner.is(")")) {
            do {
                args.add(expression());
            } while (accept(","));
        }
        expect(")");
        return new FunctionCall(name, args.toArray(DatabaseConnection.EMPTY), null);
    }

    private SqlTypes typeName() {
        StringBuilder name = new StringBuilder(name());
        while (scanner.isName() && !scanner.is("AS")) {
            name.append(' ').append(name());
        }
        int precision = 0, scale = 0;
        if (accept("(")) {
            precision = ((Number) literalValue()).intValue();
            if (accept(",")) {
                scale = ((Number) literalValue()).intValue();
            }
            expect(")");
        }
        int code = SqlTypes.typeCodeOf(name.toString());
        if (code == Integer.MIN_VALUE) {
            throw ErrorFactory.error(5563, name.toString());
        }
        return SqlTypes.create(code, precision, scale);
    }

    /** The column the name names in the innermost query that has it. */
    private DatabaseConnection column(List<String> parts) {
        String column = parts.get(parts.size() - 1);
        String qualifier = parts.size() > 1 ? parts.get(parts.size() - 2) : null;
        for (int s = scopes.size() - 1; s >= 0; s--) {
            for (CacheBinding source : scopes.get(s)) {
                if (qualifier != null && !matchesSource(source, qualifier)) {
                    continue;
                }
                int i = source.findColumn(column);
                for (int c = 0; i < 0 && c < source.getTable().getColumnCount(); c++) {
                    if (source.describeColumn(session, c).equalsIgnoreCase(column)) {
                        i = c;
                    }
                }
                if (i >= 0) {
                    ColumnReference ref = new ColumnReference(source, i);
                    ref.constant = s < scopes.size() - 1;
                    return ref;
                }
            }
        }
        throw ErrorFactory.error(5501, String.join(".", parts));
    }

    private CacheBinding findSource(String qualifier) {
        for (int s = scopes.size() - 1; s >= 0; s--) {
            for (CacheBinding source : scopes.get(s)) {
                if (matchesSource(source, qualifier)) {
                    return source;
                }
            }
        }
        return null;
    }

    private static boolean matchesSource(CacheBinding source, String qualifier) {
        if (source.alias != null) {
            return source.alias.name.equalsIgnoreCase(qualifier);
        }
        ColumnRef name = source.getTable().getName();
        return name != null && name.name.equalsIgnoreCase(qualifier);
    }

    /** Gives a parameter the type of the value it stands beside. */
    private static void typeParameter(DatabaseConnection e, SqlTypes type) {
        if (e != null && e.opType == DatabaseConnection.DYNAMIC_PARAM && e.valueType == null && type != null) {
            e.valueType = type;
        }
    }

    // ---- tokens

    private Object literalValue() {
        if (scanner.tokenType != SessionCatalog.NUMBER && scanner.tokenType != SessionCatalog.STRING) {
            throw unexpected();
        }
        Object v = scanner.value;
        scanner.next();
        return v instanceof BigDecimal ? ((BigDecimal) v).longValue() : v;
    }

    private String name() {
        if (!scanner.isName()) {
            throw unexpected();
        }
        String name = scanner.token;
        scanner.next();
        return name;
    }

    private boolean accept(String keyword) {
        if (scanner.is(keyword)) {
            scanner.next();
            return true;
        }
        return false;
    }

    private void expect(String keyword) {
        if (!accept(keyword)) {
            throw unexpected();
        }
    }

    private SqlException unexpected() {
        return scanner.tokenType == SessionCatalog.EOF ? ErrorFactory.error(5590, "end of statement")
                : ErrorFactory.error(5581, scanner.token);
    }

    private static final java.util.Set<String> RESERVED = new java.util.HashSet<>(java.util.Arrays.asList(
            "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET", "FETCH", "UNION", "EXCEPT", "INTERSECT",
            "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "OUTER", "ON", "AND", "OR", "NOT", "AS", "SET",
            "VALUES", "SELECT", "INTO", "ASC", "DESC", "NULLS", "ESCAPE", "IS", "IN", "LIKE", "BETWEEN", "USING", "EXISTS",
            "CASE", "WHEN", "THEN", "ELSE", "END"));

    private static boolean isReserved(String token) {
        return RESERVED.contains(token);
    }

    /** True for a word the parser reads as a keyword where a name could stand. */
    static boolean isReservedWord(String word) {
        return RESERVED.contains(word.toUpperCase()) || word.equalsIgnoreCase("NULL") || word.equalsIgnoreCase("TRUE")
                || word.equalsIgnoreCase("FALSE");
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.NavigatorList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A SELECT (after HSQLDB's QuerySpecification): its table sources joined in order, the select
 * list, the WHERE condition split among the sources, grouping, DISTINCT, ORDER BY and the row
 * limits.
 */
public class ScanStatement extends SqlStatement {

    CacheBinding[] sources = new CacheBinding[0];
    DatabaseConnection[] selectList;
    boolean distinct;
    DatabaseConnection[] groupBy = DatabaseConnection.EMPTY;
    DatabaseConnection having;
    OrderByKey[] orderBy = new OrderByKey[0];
    /** WHERE conditions that read an outer-joined source: checked on the joined rows. */
    DatabaseConnection residual;
    /** The right source of a FULL join, whose rows without a match are added at the end. */
    CacheBinding fullJoinSource;
    DatabaseConnection fullJoinCondition;
    long offset;
    long limit = -1;
    final List<AggregateFunction> aggregates = new ArrayList<>();
    boolean grouped;
    /** The source rows are read into the engine before they are used. */
    boolean materialized;
    /** The query reads columns of an enclosing query's sources. */
    boolean correlated;

    @Override
    public CacheBinding[] getCacheBindings() {
        return sources;
    }

    /**
     * Splits the WHERE condition among the sources: each condition goes to the last source it
     * reads, where the source's cursor checks it; conditions reading an outer-joined source are
     * checked on the joined rows. Marks the columns the statement reads and sets up the result
     * columns.
     */
    void resolve(DatabaseConnection where) {
        List<DatabaseConnection> conjuncts = new ArrayList<>();
        LogicalCondition.splitAnd(where, conjuncts);
        for (DatabaseConnection condition : conjuncts) {
            List<ColumnReference> refs = new ArrayList<>();
            collect(condition, refs, null);
            int target = 0;
            boolean outer = false;
            for (ColumnReference ref : refs) {
                int at = Arrays.asList(sources).indexOf(ref.owner);
                if (at >= 0) {
                    target = Math.max(target, at);
                    outer |= ref.owner.startOpen || ref.owner == fullJoinSource;
                }
            }
            if (outer || sources.length == 0) {
                residual = LogicalCondition.and(residual, condition);
            } else {
                sources[target].startKeys[0].addCondition(condition);
            }
        }
        List<DatabaseConnection> all = new ArrayList<>(Arrays.asList(selectList));
        all.addAll(Arrays.asList(groupBy));
        all.addAll(Arrays.asList(orderBy));
        all.add(having);
        all.add(where);
        all.add(fullJoinCondition);
        for (CacheBinding source : sources) {
            all.add(source.startKeys[0].filter);
        }
        List<ColumnReference> refs = new ArrayList<>();
        for (DatabaseConnection e : all) {
            collect(e, refs, aggregates);
        }
        for (ColumnReference ref : refs) {
            correlated |= !Arrays.asList(sources).contains(ref.owner);
            if (ref.owner.keyColumnMask != null && ref.columnIndex < ref.owner.keyColumnMask.length) {
                ref.owner.keyColumnMask[ref.columnIndex] = true;
            }
        }
        for (AggregateFunction aggregate : aggregates) {
            aggregate.sources = sources;
        }
        grouped = groupBy.length > 0 || !aggregates.isEmpty();
        for (CacheBinding source : sources) {
            materialized |= source instanceof ScanPlan && sources.length > 1;
        }
        if (sources.length == 1 && sources[0] instanceof ScanPlan) {
            ((ScanPlan) sources[0]).directRead = !forceMaterialize;
        }
        columns.clear();
        for (int i = 0; i < selectList.length; i++) {
            DatabaseConnection e = selectList[i];
            String label = e instanceof EntityExpression ? ((EntityExpression) e).getName()
                    : e instanceof ColumnReference ? ((ColumnReference) e).columnName : "C" + (i + 1);
            ColumnReference source = sourceColumn(e);
            boolean nullable = source == null || source.getColumn().isNullable();
            SqlTypes type = e.valueType != null ? e.valueType : SqlTypes.TEXT_TYPE;
            String key = label;
            for (int n = 2; columns.containsKey(key); n++) {
                key = label + "_" + n;
            }
            columns.add(key, new ColumnInfo(new ColumnRef(label, true, 9), type, nullable, false, null));
        }
    }

    private static void collect(DatabaseConnection e, List<ColumnReference> refs, List<AggregateFunction> aggregates) {
        if (e == null) {
            return;
        }
        if (e instanceof ColumnReference) {
            refs.add((ColumnReference) e);
        }
        if (e instanceof AggregateFunction && aggregates != null && !aggregates.contains(e)) {
            aggregates.add((AggregateFunction) e);
        }
        for (DatabaseConnection operand : e.operands) {
            collect(operand, refs, aggregates);
        }
    }

    @Override
    public void bindTo(SqlSession session) {
        for (CacheBinding source : sources) {
            source.resolveChildren(session, null, ResolveScope.EMPTY);
        }
    }

    @Override
    public BaseTable getBaseTable() {
        return sources.length == 1 && !grouped && !distinct ? sources[0].getTable().getBaseTable() : null;
    }

    @Override
    public int[] getPrimaryKey() {
        BaseTable base = getBaseTable();
        if (base == null || base.getPrimaryKey() == null) {
            return null;
        }
        int[] key = base.getPrimaryKey();
        int[] positions = new int[key.length];
        for (int k = 0; k < key.length; k++) {
            positions[k] = -1;
            for (int i = 0; i < selectList.length; i++) {
                ColumnReference column = sourceColumn(selectList[i]);
                if (column != null && column.columnIndex == key[k]) {
                    positions[k] = i;
                    break;
                }
            }
            if (positions[k] < 0) {
                return null;
            }
        }
        return positions;
    }

    @Override
    public int[] getColumnMap() {
        if (getBaseTable() == null) {
            return null;
        }
        int[] map = new int[selectList.length];
        for (int i = 0; i < map.length; i++) {
            ColumnReference column = sourceColumn(selectList[i]);
            map[i] = column == null ? -1 : column.columnIndex;
        }
        return map;
    }

    @Override
    public boolean canUpdate() {
        return getBaseTable() != null && getBaseTable().canUpdate();
    }

    @Override
    public boolean canDelete() {
        return getBaseTable() != null && getBaseTable().canDelete();
    }

    /** The row of each source that the column references read now. */
    private Object[][] snapshot(SqlSession session) {
        Object[][] rows = new Object[sources.length][];
        for (int i = 0; i < sources.length; i++) {
            Object[] row = session.state.rowFor(sources[i]);
            rows[i] = row != null ? row : session.state.cursorFor(sources[i]).getCurrentRow();
        }
        return rows;
    }

    private void show(SqlSession session, Object[][] rows) {
        for (int i = 0; i < sources.length; i++) {
            session.state.setRow(sources[i], rows[i]);
        }
    }

    private Object[] evaluate(SqlSession session, DatabaseConnection[] expressions) {
        Object[] values = new Object[expressions.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = expressions[i].getValue(session);
        }
        return values;
    }

    @Override
    public QueryResult openResult(SqlSession session, int maxRows) {
        for (CacheBinding source : sources) {
            source.refresh();
        }
        if (sources.length == 2 && sources[0] instanceof ScanPlan && sources[1] instanceof ScanPlan) {
            // two source tables joined on key columns: the right side is read for the left side's keys only
            JoinPlanner planner = new JoinPlanner(this);
            planner.collectGroups(session);
            if (planner.hasPlan(session)) {
                planner.executePlan(session);
            }
        }
        for (CacheBinding source : sources) {
            if (source.getTable() instanceof QueryTable && (source.getTable().getSource() != null || source.getTable().getContainer() != null)) {
                QueryTable derived = (QueryTable) source.getTable();
                derived.markModified();
                derived.execute(session);
            }
        }
        List<Object[][]> joined = new ArrayList<>();
        if (sources.length == 0) {
            if (residual == null || residual.isTrue(session)) {
                joined.add(new Object[0][]);
            }
        } else {
            RowCursor cursor = CacheBinding.select(session, sources);
            try {
                while (cursor.next()) {
                    if (residual == null || residual.isTrue(session)) {
                        joined.add(snapshot(session));
                    }
                }
                if (fullJoinSource != null) {
                    addUnmatchedRight(session, joined);
                }
            } finally {
                cursor.release();
            }
        }
        List<Object[]> rows = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        DatabaseConnection[] orderExpressions = orderBy;
        if (!grouped) {
            for (Object[][] r : joined) {
                show(session, r);
                rows.add(evaluate(session, selectList));
                keys.add(evaluate(session, orderExpressions));
            }
        } else {
            Map<List<Object>, List<Object[][]>> groups = new LinkedHashMap<>();
            for (Object[][] r : joined) {
                show(session, r);
                groups.computeIfAbsent(Arrays.asList(evaluate(session, groupBy)), k -> new ArrayList<>()).add(r);
            }
            if (groups.isEmpty() && groupBy.length == 0) {
                groups.put(new ArrayList<>(), new ArrayList<>());
            }
            for (List<Object[][]> group : groups.values()) {
                for (AggregateFunction aggregate : aggregates) {
                    aggregate.group = group;
                }
                if (group.isEmpty()) {
                    for (CacheBinding source : sources) {
                        session.state.setRow(source, source.defaultRow);
                    }
                } else {
                    show(session, group.get(0));
                }
                if (having != null && !having.isTrue(session)) {
                    continue;
                }
                rows.add(evaluate(session, selectList));
                keys.add(evaluate(session, orderExpressions));
            }
        }
        for (CacheBinding source : sources) {
            session.state.setRow(source, null);
        }
        if (distinct || sorted) {
            Set<List<Object>> seen = new LinkedHashSet<>();
            List<Object[]> keptRows = new ArrayList<>();
            List<Object[]> keptKeys = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                if (seen.add(Arrays.asList(rows.get(i)))) {
                    keptRows.add(rows.get(i));
                    keptKeys.add(keys.get(i));
                }
            }
            rows = keptRows;
            keys = keptKeys;
        }
        Integer[] order = new Integer[rows.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        final List<Object[]> sortKeys = keys;
        final List<Object[]> sortRows = rows;
        if (orderBy.length > 0 || sorted) {
            Arrays.sort(order, (a, b) -> {
                for (int k = 0; k < orderBy.length; k++) {
                    int c = orderBy[k].compare(sortKeys.get(a)[k], sortKeys.get(b)[k]);
                    if (c != 0) {
                        return c;
                    }
                }
                if (sorted) {
                    Object[] x = sortRows.get(a);
                    Object[] y = sortRows.get(b);
                    for (int k = 0; k < x.length; k++) {
                        int c = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.SortedIndex.compareValues(x[k], y[k]);
                        if (c != 0) {
                            return c;
                        }
                    }
                }
                return 0;
            });
        }
        long first = Math.min(offset, order.length);
        long last = limit < 0 ? order.length : Math.min(order.length, first + limit);
        if (maxRows > 0) {
            last = Math.min(last, first + maxRows);
        }
        if (filtered) {
            last = Math.min(last, first + 1);
        }
        ResultDescriptor descriptor = describe(selectList);
        NavigatorList navigator = new NavigatorList(session, descriptor);
        for (long i = first; i < last; i++) {
            navigator.add(rows.get(order[(int) i]));
        }
        QueryResult result = QueryResult.of(navigator);
        result.descriptor = descriptor;
        return result;
    }

    /** Adds the rows of the FULL-joined source that no row of the other sources matched, with those sources empty. */
    private void addUnmatchedRight(SqlSession session, List<Object[][]> joined) {
        int right = Arrays.asList(sources).indexOf(fullJoinSource);
        Set<List<Object>> matched = new java.util.HashSet<>();
        for (Object[][] r : joined) {
            if (r[right] != null) {
                matched.add(Arrays.asList(r[right]));
            }
        }
        CacheBinding probe = new CacheBinding(fullJoinSource.currentTable, null, null, null, null);
        RowCursor cursor = probe.openCursor(session);
        try {
            while (cursor.next()) {
                Object[] row = cursor.getCurrentRow();
                if (!matched.contains(Arrays.asList(row))) {
                    Object[][] r = new Object[sources.length][];
                    for (int i = 0; i < sources.length; i++) {
                        r[i] = i == right ? row : sources[i].defaultRow;
                    }
                    show(session, r);
                    if (residual == null || residual.isTrue(session)) {
                        joined.add(r);
                    }
                }
            }
        } finally {
            cursor.release();
        }
    }
}

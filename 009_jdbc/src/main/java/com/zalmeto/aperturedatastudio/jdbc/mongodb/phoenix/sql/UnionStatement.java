package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.NavigatorList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Two queries combined by UNION, EXCEPT or INTERSECT, with or without ALL (after HSQLDB's
 * QueryExpression); the result columns are those of the first query.
 */
public class UnionStatement extends SqlStatement {

    static final int UNION = 1, EXCEPT = 2, INTERSECT = 3;

    final SqlStatement left;
    final SqlStatement right;
    final int kind;
    final boolean all;
    /** ORDER BY of the combined rows: result column positions, directions and null placing. */
    OrderByKey[] orderBy = new OrderByKey[0];
    int[] orderPositions = new int[0];
    long offset;
    long limit = -1;

    UnionStatement(SqlStatement left, SqlStatement right, int kind, boolean all) {
        if (left.getColumnCount() != right.getColumnCount()) {
            throw ErrorFactory.error(5594);
        }
        this.left = left;
        this.right = right;
        this.kind = kind;
        this.all = all;
        for (int i = 0; i < left.getColumnCount(); i++) {
            columns.add(left.getColumns().getKey(i), left.getColumns().get(i));
        }
    }

    /**
     * Takes the ORDER BY and the row limits written after the last query, which apply to the
     * combined rows; each key must be a column of the last query's select list.
     */
    void takeOrder(ScanStatement last) {
        orderBy = last.orderBy;
        orderPositions = new int[orderBy.length];
        for (int k = 0; k < orderBy.length; k++) {
            DatabaseConnection key = orderBy[k].operands[0];
            orderPositions[k] = Arrays.asList(last.selectList).indexOf(key);
            for (int i = 0; orderPositions[k] < 0 && i < last.selectList.length; i++) {
                DatabaseConnection item = last.selectList[i] instanceof EntityExpression ? last.selectList[i].operands[0] : last.selectList[i];
                if (item.matchesExpression(key)) {
                    orderPositions[k] = i;
                }
            }
            for (int i = 0; orderPositions[k] < 0 && key instanceof ColumnReference && i < columns.size(); i++) {
                if (((ColumnInfo) columns.get(i)).getName().name.equalsIgnoreCase(((ColumnReference) key).columnName)) {
                    orderPositions[k] = i;
                }
            }
            if (orderPositions[k] < 0) {
                throw ErrorFactory.error(5576, orderBy[k].operands[0].toSqlString());
            }
        }
        offset = last.offset;
        limit = last.limit;
        last.orderBy = new OrderByKey[0];
        last.offset = 0;
        last.limit = -1;
    }

    @Override
    public CacheBinding[] getCacheBindings() {
        CacheBinding[] a = left.getCacheBindings();
        CacheBinding[] b = right.getCacheBindings();
        CacheBinding[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    @Override
    public void bindTo(SqlSession session) {
        left.bindTo(session);
        right.bindTo(session);
    }

    private static List<Object[]> rows(SqlSession session, SqlStatement query) {
        List<Object[]> rows = new ArrayList<>();
        RowNavigator nav = query.openResult(session, 0).getNavigator();
        nav.reset();
        while (nav.hasNext()) {
            rows.add(nav.nextRow());
        }
        return rows;
    }

    @Override
    public QueryResult openResult(SqlSession session, int maxRows) {
        List<Object[]> a = rows(session, left);
        List<Object[]> b = rows(session, right);
        List<Object[]> out = new ArrayList<>();
        Set<List<Object>> inRight = new java.util.HashSet<>();
        for (Object[] row : b) {
            inRight.add(Arrays.asList(row));
        }
        if (kind == UNION) {
            out.addAll(a);
            out.addAll(b);
        } else {
            for (Object[] row : a) {
                if (inRight.contains(Arrays.asList(row)) == (kind == INTERSECT)) {
                    out.add(row);
                }
            }
        }
        if (!all || sorted) {
            Set<List<Object>> seen = new LinkedHashSet<>();
            List<Object[]> distinct = new ArrayList<>();
            for (Object[] row : out) {
                if (seen.add(Arrays.asList(row))) {
                    distinct.add(row);
                }
            }
            out = distinct;
        }
        if (orderBy.length > 0) {
            out.sort((x, y) -> {
                for (int k = 0; k < orderBy.length; k++) {
                    int c = orderBy[k].compare(x[orderPositions[k]], y[orderPositions[k]]);
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            });
        }
        ResultDescriptor descriptor = describe(null);
        NavigatorList navigator = new NavigatorList(session, descriptor);
        long first = Math.min(offset, out.size());
        long last = limit < 0 ? out.size() : Math.min(out.size(), first + limit);
        if (maxRows > 0 || filtered) {
            last = Math.min(last, first + (filtered ? 1 : maxRows));
        }
        for (long i = first; i < last; i++) {
            navigator.add(out.get((int) i));
        }
        QueryResult result = QueryResult.of(navigator);
        result.descriptor = descriptor;
        return result;
    }
}

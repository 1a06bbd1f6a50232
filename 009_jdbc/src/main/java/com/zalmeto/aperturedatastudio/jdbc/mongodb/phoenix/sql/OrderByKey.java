package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * A key of ORDER BY (after HSQLDB's ExpressionOrder): the expression, its direction and where its
 * nulls sort.
 */
public class OrderByKey extends DatabaseConnection {

    static final int ORDER_BY = 93;

    final boolean descending;
    final boolean nullsLast;

    OrderByKey(DatabaseConnection expression, boolean descending, boolean nullsLast) {
        super(ORDER_BY, new DatabaseConnection[] {expression});
        this.descending = descending;
        this.nullsLast = nullsLast;
        this.valueType = expression.valueType;
    }

    public boolean isDescending() {
        return descending;
    }

    /** The expressions the key sorts by. */
    public DatabaseConnection[] getExpressions() {
        return operands;
    }

    @Override
    public Object getValue(SqlSession session) {
        return operands[0].getValue(session);
    }

    /** Compares two values of the key in its direction; nulls first unless NULLS LAST. */
    int compare(Object a, Object b) {
        if (a == null || b == null) {
            if (a == b) {
                return 0;
            }
            return (a == null) == nullsLast ? 1 : -1;
        }
        int c = com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.SortedIndex.compareValues(a, b);
        return descending ? -c : c;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * A query used as a value (after HSQLDB's subquery expressions): a scalar subquery, EXISTS, or
 * value IN (query). The rows are read into a table of the session once per statement, or for every
 * row when the query reads columns of the enclosing query.
 */
public class SubqueryCondition extends DatabaseConnection {

    static final int SCALAR_SUBQUERY = 21, EXISTS = 55;

    final QueryTable table;
    final boolean correlated;
    private long executedFor = -1;

    SubqueryCondition(int opType, DatabaseConnection left, QueryTable table, boolean correlated) {
        super(opType, left == null ? EMPTY : new DatabaseConnection[] {left});
        this.table = table;
        this.correlated = correlated;
        this.valueType = opType == SCALAR_SUBQUERY ? table.getColumnInfo(0).valueType() : LogicalCondition.BOOLEAN;
    }

    /** Reads the query's rows again when they may have changed since they were read. */
    private void refresh(SqlSession session) {
        if (correlated || executedFor != session.statementSequence) {
            table.markModified();
            table.execute(session);
            table.getSource().modified = false;
            executedFor = session.statementSequence;
        }
    }

    @Override
    public Object getValue(SqlSession session) {
        if (opType == IN) {
            Object a = operands[0].getValue(session);
            if (a == null) {
                return null;
            }
            refresh(session);
            SqlTypes type = table.getColumnInfo(0).valueType();
            Object key = type == null ? a : type.convert(session, a, operands[0].valueType);
            return table.getRowIndex().find(session, table.getStore(session), new Object[] {key}).hasNext();
        }
        refresh(session);
        if (opType == EXISTS) {
            return table.hasRows(session);
        }
        return table.fetchValue(session);
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public String toSqlString() {
        String query = "(SELECT ...)";
        return opType == EXISTS ? "EXISTS " + query : opType == IN ? operands[0].toSqlString() + " IN " + query : query;
    }
}

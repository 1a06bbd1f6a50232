package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.SortedIndex;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * COUNT, SUM, MIN, MAX or AVG over the rows of a group (after HSQLDB's ExpressionAggregate). The
 * statement gives it the group's rows, one row per table source each, before it is evaluated.
 */
public class AggregateFunction extends DatabaseConnection {

    static final int COUNT = 71, SUM = 72, MIN = 73, MAX = 74, AVG = 75;

    final boolean distinct;
    /** The table sources the group's rows are of. */
    CacheBinding[] sources;
    /** The rows of the group being evaluated. */
    List<Object[][]> group;

    AggregateFunction(int opType, DatabaseConnection operand, boolean distinct) {
        super(opType, operand == null ? EMPTY : new DatabaseConnection[] {operand});
        this.distinct = distinct;
        this.valueType = opType == COUNT ? SqlTypes.DEFAULT_KEY_TYPE : opType == AVG || operand == null ? SqlTypes.fromJdbcType(java.sql.Types.DECIMAL) : operand.valueType;
    }

    @Override
    public Object getValue(SqlSession session) {
        Object[][] current = new Object[sources.length][];
        for (int i = 0; i < sources.length; i++) {
            current[i] = session.state.rowFor(sources[i]);
        }
        long count = 0;
        Object result = null;
        Set<Object> seen = distinct ? new HashSet<>() : null;
        try {
            for (Object[][] rows : group) {
                for (int i = 0; i < sources.length; i++) {
                    session.state.setRow(sources[i], rows[i]);
                }
                if (operands.length == 0) {
                    count++;
                    continue;
                }
                Object v = operands[0].getValue(session);
                if (v == null || (seen != null && !seen.add(v instanceof Number ? DatabaseConnection.toDecimal(v).stripTrailingZeros() : v))) {
                    continue;
                }
                count++;
                switch (opType) {
                    case SUM:
                    case AVG:
                        result = result == null ? v : DatabaseConnection.arithmetic(ADD, result, v);
                        break;
                    case MIN:
                        result = result == null || SortedIndex.compareValues(v, result) < 0 ? v : result;
                        break;
                    case MAX:
                        result = result == null || SortedIndex.compareValues(v, result) > 0 ? v : result;
                        break;
                    default:
                        break;
                }
            }
        } finally {
            for (int i = 0; i < sources.length; i++) {
                session.state.setRow(sources[i], current[i]);
            }
        }
        if (opType == COUNT) {
            return count;
        }
        if (opType == AVG) {
            return result == null ? null : DatabaseConnection.arithmetic(DIVIDE, DatabaseConnection.toDecimal(result), java.math.BigDecimal.valueOf(count));
        }
        return result;
    }

    @Override
    public boolean isConstant() {
        return false;
    }

    @Override
    public String toSqlString() {
        String name = opType == COUNT ? "COUNT" : opType == SUM ? "SUM" : opType == MIN ? "MIN" : opType == MAX ? "MAX" : "AVG";
        return name + "(" + (distinct ? "DISTINCT " : "") + (operands.length == 0 ? "*" : operands[0].toSqlString()) + ")";
    }
}

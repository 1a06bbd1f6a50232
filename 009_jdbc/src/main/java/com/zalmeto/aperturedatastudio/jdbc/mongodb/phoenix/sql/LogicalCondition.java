package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.util.List;

/**
 * A condition (after HSQLDB's ExpressionLogical): a comparison, a test for null, NOT, AND or OR.
 */
public class LogicalCondition extends DatabaseConnection {

    static final SqlTypes BOOLEAN = SqlTypes.fromJdbcType(java.sql.Types.BOOLEAN);

    public LogicalCondition(int opType, DatabaseConnection left, DatabaseConnection right) {
        super(opType, left, right);
        this.valueType = BOOLEAN;
    }

    /** The two conditions ANDed; either may be null. */
    static DatabaseConnection and(DatabaseConnection a, DatabaseConnection b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return new LogicalCondition(AND, a, b);
    }

    /** Adds the conditions that are ANDed in the condition to the list. */
    static void splitAnd(DatabaseConnection e, List<DatabaseConnection> out) {
        if (e == null) {
            return;
        }
        if (e.opType == AND) {
            splitAnd(e.operands[0], out);
            splitAnd(e.operands[1], out);
        } else {
            out.add(e);
        }
    }
}

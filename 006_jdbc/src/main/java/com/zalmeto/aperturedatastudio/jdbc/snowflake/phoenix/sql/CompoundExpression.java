package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

/**
 * A condition (HSQLDB's ExpressionLogical): a comparison, IS NULL, NOT, AND, OR, LIKE or IN over
 * its operands, with SQL's three-valued logic (null when unknown).
 */
public class CompoundExpression extends ExpressionNode {

    static final ColumnType BOOLEAN = ColumnType.forSqlType(16, 0, 0);

    /** A condition that ends the scan of an index range once it fails. */
    public boolean isTerminal;

    public CompoundExpression(int opType, ExpressionNode... operands) {
        super(opType, operands);
        this.dataType = BOOLEAN;
    }

    /** The AND of two conditions; either may be null. */
    public static ExpressionNode combine(ExpressionNode a, ExpressionNode b) {
        if (a == null) {
            return b;
        }
        if (b == null || a == b) {
            return a;
        }
        return new CompoundExpression(49, a, b);
    }

    /** The condition "column IS NOT NULL" (HSQLDB's newNotNullCondition). */
    public static CompoundExpression fromColumn(ExpressionNode column) {
        return new CompoundExpression(48, new CompoundExpression(47, column));
    }

    @Override
    public Object getValue(Session session) {
        switch (opType) {
            case 47:
                return operands[0].getValue(session) == null;
            case 39:
                return operands[0].getValue(session) != null;
            case 48: {
                Object v = operands[0].getValue(session);
                return v == null ? null : !((Boolean) v);
            }
            case 49: {
                boolean unknown = false;
                for (ExpressionNode e : operands) {
                    Object v = e.getValue(session);
                    if (Boolean.FALSE.equals(v)) {
                        return Boolean.FALSE;
                    }
                    unknown |= v == null;
                }
                return unknown ? null : Boolean.TRUE;
            }
            case 50: {
                boolean unknown = false;
                for (ExpressionNode e : operands) {
                    Object v = e.getValue(session);
                    if (Boolean.TRUE.equals(v)) {
                        return Boolean.TRUE;
                    }
                    unknown |= v == null;
                }
                return unknown ? null : Boolean.FALSE;
            }
            case 53: {
                Object v = operands[0].getValue(session);
                Object p = operands[1].getValue(session);
                return v == null || p == null ? null : like(v.toString(), p.toString());
            }
            case 54: {
                Object v = operands[0].getValue(session);
                if (v == null) {
                    return null;
                }
                boolean unknown = false;
                for (int i = 1; i < operands.length; i++) {
                    Object o = operands[i].getValue(session);
                    if (o == null) {
                        unknown = true;
                    } else if (compare(session, v, operands[0], o, operands[i]) == 0) {
                        return Boolean.TRUE;
                    }
                }
                return unknown ? null : Boolean.FALSE;
            }
            default:
                break;
        }
        Object a = operands[0].getValue(session);
        Object b = operands[1].getValue(session);
        if (a == null || b == null) {
            return null;
        }
        int c = compare(session, a, operands[0], b, operands[1]);
        switch (opType) {
            case 40: return c == 0;
            case 41:
            case 42: return c >= 0;
            case 43: return c > 0;
            case 44: return c < 0;
            case 45: return c <= 0;
            case 46: return c != 0;
            default:
                throw new IllegalStateException("operation " + opType);
        }
    }

    /** Compares the values in the type of the left operand, the right one converted to it. */
    private static int compare(Session session, Object a, ExpressionNode left, Object b, ExpressionNode right) {
        ColumnType type = left.dataType != null ? left.dataType : right.dataType;
        if (type == null) {
            return ColumnType.UNTYPED.compareValues(session, a, b);
        }
        if (right.dataType != null && right.dataType != type) {
            b = type.convertValue(session, b, right.dataType);
        }
        return type.compareValues(session, a, b);
    }

    /** SQL LIKE: % any run of characters, _ one character. */
    static boolean like(String value, String pattern) {
        return like(value, 0, pattern, 0);
    }

    private static boolean like(String v, int vi, String p, int pi) {
        while (pi < p.length()) {
            char c = p.charAt(pi);
            if (c == '%') {
                for (int k = vi; k <= v.length(); k++) {
                    if (like(v, k, p, pi + 1)) {
                        return true;
                    }
                }
                return false;
            }
            if (vi >= v.length() || (c != '_' && c != v.charAt(vi))) {
                return false;
            }
            vi++;
            pi++;
        }
        return vi == v.length();
    }
}

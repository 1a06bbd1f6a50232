package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * A scalar function of the engine (after HSQLDB's FunctionSQL): UPPER, LOWER, LENGTH,
 * CHAR_LENGTH, TRIM, SUBSTRING, POSITION, CONCAT, COALESCE, IFNULL, NULLIF, ABS and CAST.
 */
public class FunctionCall extends DatabaseConnection {

    static final int SQL_FUNCTION = 28;

    final String name;

    FunctionCall(String name, DatabaseConnection[] args, SqlTypes castType) {
        super(SQL_FUNCTION, args);
        this.name = name;
        switch (name) {
            case "UPPER": case "LOWER": case "TRIM": case "SUBSTRING": case "SUBSTR": case "CONCAT":
                valueType = SqlTypes.TEXT_TYPE;
                break;
            case "LENGTH": case "CHAR_LENGTH": case "CHARACTER_LENGTH": case "POSITION":
                valueType = SqlTypes.INTEGER_TYPE;
                break;
            case "COALESCE": case "IFNULL": case "NVL": case "NULLIF": case "ABS":
                valueType = args.length > 0 ? args[0].valueType : null;
                break;
            case "CAST":
                valueType = castType;
                break;
            default:
                throw ErrorFactory.error(5501, name);
        }
    }

    @Override
    public Object getValue(SqlSession session) {
        switch (name) {
            case "COALESCE": case "IFNULL": case "NVL":
                for (DatabaseConnection arg : operands) {
                    Object v = arg.getValue(session);
                    if (v != null) {
                        return valueType == null || arg.valueType == valueType ? v : valueType.convert(session, v, arg.valueType);
                    }
                }
                return null;
            case "NULLIF": {
                Object a = operands[0].getValue(session);
                Object b = operands[1].getValue(session);
                return a != null && b != null && com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.SortedIndex.compareValues(a, b) == 0 ? null : a;
            }
            case "POSITION": {
                Object part = operands[0].getValue(session);
                Object whole = operands[1].getValue(session);
                return part == null || whole == null ? null : String.valueOf(whole).indexOf(String.valueOf(part)) + 1;
            }
            case "CONCAT": {
                StringBuilder sb = new StringBuilder();
                for (DatabaseConnection arg : operands) {
                    Object v = arg.getValue(session);
                    if (v != null) {
                        sb.append(v);
                    }
                }
                return sb.toString();
            }
            default:
                break;
        }
        Object v = operands.length == 0 ? null : operands[0].getValue(session);
        if (v == null) {
            return null;
        }
        switch (name) {
            case "UPPER":
                return String.valueOf(v).toUpperCase();
            case "LOWER":
                return String.valueOf(v).toLowerCase();
            case "TRIM":
                return String.valueOf(v).trim();
            case "LENGTH": case "CHAR_LENGTH": case "CHARACTER_LENGTH":
                return String.valueOf(v).length();
            case "SUBSTRING": case "SUBSTR": {
                String s = String.valueOf(v);
                Object from = operands[1].getValue(session);
                Object length = operands.length > 2 ? operands[2].getValue(session) : null;
                if (from == null || (operands.length > 2 && length == null)) {
                    return null;
                }
                int start = Math.max(0, ((Number) from).intValue() - 1);
                int end = length == null ? s.length() : Math.min(s.length(), start + ((Number) length).intValue());
                return start >= s.length() || end <= start ? "" : s.substring(start, end);
            }
            case "ABS":
                return v instanceof Number && toDecimal(v).signum() < 0 ? negate(v) : v;
            default:
                return valueType.convert(session, v, operands[0].valueType);
        }
    }

    @Override
    public String toSqlString() {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < operands.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(operands[i].toSqlString());
        }
        if (name.equals("CAST")) {
            sb.append(" AS ").append(valueType.getTypeName());
        }
        return sb.append(')').toString();
    }
}

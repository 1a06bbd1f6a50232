package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * CASE WHEN condition THEN value ... [ELSE value] END (after HSQLDB's CASEWHEN): the value of the
 * first true condition, else the ELSE value or null. The operands are the conditions and values
 * in pairs, then the ELSE value.
 */
public class CaseExpression extends DatabaseConnection {

    static final int CASEWHEN = 89;

    CaseExpression(DatabaseConnection[] pairs, DatabaseConnection otherwise) {
        super(CASEWHEN, append(pairs, otherwise));
        for (int i = 1; i < pairs.length && valueType == null; i += 2) {
            valueType = pairs[i].valueType;
        }
        if (valueType == null && otherwise != null) {
            valueType = otherwise.valueType;
        }
    }

    private static DatabaseConnection[] append(DatabaseConnection[] pairs, DatabaseConnection otherwise) {
        DatabaseConnection[] all = java.util.Arrays.copyOf(pairs, pairs.length + 1);
        all[pairs.length] = otherwise == null ? new Literal(null, StatementParser.NULL) : otherwise;
        return all;
    }

    @Override
    public Object getValue(SqlSession session) {
        for (int i = 0; i + 1 < operands.length; i += 2) {
            if (Boolean.TRUE.equals(operands[i].getValue(session))) {
                return value(session, operands[i + 1]);
            }
        }
        return value(session, operands[operands.length - 1]);
    }

    private Object value(SqlSession session, DatabaseConnection e) {
        Object v = e.getValue(session);
        return v == null || valueType == null || e.valueType == valueType ? v : valueType.convert(session, v, e.valueType);
    }

    @Override
    public String toSqlString() {
        StringBuilder sb = new StringBuilder("CASE");
        for (int i = 0; i + 1 < operands.length; i += 2) {
            sb.append(" WHEN ").append(operands[i].toSqlString()).append(" THEN ").append(operands[i + 1].toSqlString());
        }
        return sb.append(" ELSE ").append(operands[operands.length - 1].toSqlString()).append(" END").toString();
    }
}

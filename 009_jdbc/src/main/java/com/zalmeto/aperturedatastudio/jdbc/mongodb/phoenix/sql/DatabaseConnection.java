package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser.SqlExpression;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.FilterNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.MetadataRefNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ParenNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ProjectionNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.SortNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ValueReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TextTraits;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.SortedIndex;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the engine's expression tree (after HSQLDB's Expression): its operation type (the
 * HSQLDB OpTypes codes), its operands and its value type. Values are computed for the rows the
 * session's cursors are on.
 */
public class DatabaseConnection implements SqlExpression, ValueReader {

    static final int VALUE = 1, COLUMN = 2, DYNAMIC_PARAM = 8, ROW = 25, VALUELIST = 26, NEGATE = 31, ADD = 32,
            SUBTRACT = 33, MULTIPLY = 34, DIVIDE = 35, CONCAT = 36, IS_NOT_NULL = 39, EQUAL = 40, GREATER_EQUAL = 41,
            GREATER = 43, SMALLER = 44, SMALLER_EQUAL = 45, NOT_EQUAL = 46, IS_NULL = 47, NOT = 48, AND = 49, OR = 50,
            LIKE = 53, IN = 54;

    static final DatabaseConnection[] EMPTY = new DatabaseConnection[0];

    public int opType;
    public DatabaseConnection[] operands;
    public SqlTypes valueType;
    /** The value of a constant. */
    Object value;
    /** The position of a parameter among the statement's parameters. */
    int parameterIndex;
    DatabaseConnection parent;
    int flags;
    /** A condition joining an outer table (isOuter) with an inner one (isInner). */
    public boolean isOuter, isInner;
    /** False once the condition was found not to fit a keyed batch. */
    public boolean valid = true;
    /** The rows of a VALUELIST must be computed again. */
    public boolean modified;
    /** The table a VALUELIST's rows go to. */
    public QueryTable owner;
    /** The types of the columns of a VALUELIST's rows. */
    public SqlTypes[] columnTypes;

    public DatabaseConnection(int opType, DatabaseConnection[] operands) {
        this.opType = opType;
        this.operands = operands == null ? EMPTY : operands;
        for (DatabaseConnection operand : this.operands) {
            if (operand != null) {
                operand.parent = this;
            }
        }
    }

    DatabaseConnection(int opType, DatabaseConnection left, DatabaseConnection right) {
        this(opType, right == null ? new DatabaseConnection[] {left} : new DatabaseConnection[] {left, right});
    }

    /** A dynamic parameter: the value at the index of the statement's parameter values. */
    static DatabaseConnection parameter(int index, SqlTypes type) {
        DatabaseConnection e = new DatabaseConnection(DYNAMIC_PARAM, EMPTY);
        e.parameterIndex = index;
        e.valueType = type;
        return e;
    }

    public DatabaseConnection left() {
        return operands[0];
    }

    public DatabaseConnection right() {
        return operands.length > 1 ? operands[1] : null;
    }

    public DatabaseConnection[] getSides() {
        return operands;
    }

    /** The column a column reference reads; null for other expressions. */
    public ColumnInfo getColumn() {
        return null;
    }

    public SqlTypes getSqlType() {
        return valueType;
    }

    public static Object evaluate(DatabaseConnection e, SqlSession session) {
        return e.getValue(session);
    }

    public boolean isTrue(SqlSession session) {
        return Boolean.TRUE.equals(getValue(session));
    }

    /** The expression's value for the rows the session's cursors are on. */
    public Object getValue(SqlSession session) {
        switch (opType) {
            case VALUE:
                return value;
            case DYNAMIC_PARAM: {
                Object[] values = session.state.getValues();
                return parameterIndex < values.length ? values[parameterIndex] : null;
            }
            case NEGATE:
                return negate(operands[0].getValue(session));
            case ADD:
            case SUBTRACT:
            case MULTIPLY:
            case DIVIDE:
                return arithmetic(opType, operands[0].getValue(session), operands[1].getValue(session));
            case CONCAT: {
                Object a = operands[0].getValue(session);
                Object b = operands[1].getValue(session);
                return a == null || b == null ? null : String.valueOf(a) + b;
            }
            case IS_NULL:
                return operands[0].getValue(session) == null;
            case IS_NOT_NULL:
                return operands[0].getValue(session) != null;
            case NOT: {
                Object a = operands[0].getValue(session);
                return a == null ? null : !((Boolean) a);
            }
            case AND: {
                Object a = operands[0].getValue(session);
                if (Boolean.FALSE.equals(a)) {
                    return Boolean.FALSE;
                }
                Object b = operands[1].getValue(session);
                if (Boolean.FALSE.equals(b)) {
                    return Boolean.FALSE;
                }
                return a == null || b == null ? null : Boolean.TRUE;
            }
            case OR: {
                Object a = operands[0].getValue(session);
                if (Boolean.TRUE.equals(a)) {
                    return Boolean.TRUE;
                }
                Object b = operands[1].getValue(session);
                if (Boolean.TRUE.equals(b)) {
                    return Boolean.TRUE;
                }
                return a == null || b == null ? null : Boolean.FALSE;
            }
            case EQUAL:
            case GREATER_EQUAL:
            case GREATER:
            case SMALLER:
            case SMALLER_EQUAL:
            case NOT_EQUAL: {
                Object a = operands[0].getValue(session);
                Object b = alike(session, a, operands[0], operands[1].getValue(session), operands[1]);
                return a == null || b == null ? null : compareResult(opType, SortedIndex.compareValues(a, b));
            }
            case LIKE: {
                Object a = operands[0].getValue(session);
                Object b = operands[1].getValue(session);
                return a == null || b == null ? null : LikeCondition.compile(String.valueOf(b), null).matcher(String.valueOf(a)).matches();
            }
            case IN: {
                Object a = operands[0].getValue(session);
                if (a == null) {
                    return null;
                }
                boolean unknown = false;
                for (DatabaseConnection item : operands[1].operands) {
                    Object v = alike(session, a, operands[0], item.getValue(session), item);
                    if (v == null) {
                        unknown = true;
                    } else if (SortedIndex.compareValues(a, v) == 0) {
                        return Boolean.TRUE;
                    }
                }
                return unknown ? null : Boolean.FALSE;
            }
            case ROW:
            case VALUELIST: {
                Object[] row = new Object[operands.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = operands[i].getValue(session);
                }
                return row;
            }
            default:
                throw ErrorFactory.runtimeError(201, "Expression");
        }
    }

    /**
     * The value b made comparable with a: a value of another kind than a's (a string against a
     * number, say) is converted to the type of a's expression; when that fails it stays as it is.
     */
    static Object alike(SqlSession session, Object a, DatabaseConnection aSide, Object b, DatabaseConnection bSide) {
        if (a == null || b == null || a.getClass() == b.getClass() || (a instanceof Number && b instanceof Number)
                || aSide.valueType == null) {
            return b;
        }
        try {
            Object converted = aSide.valueType.convert(session, b, bSide.valueType);
            return converted == null ? b : converted;
        } catch (RuntimeException e) {
            return b;
        }
    }

    static Boolean compareResult(int opType, int c) {
        switch (opType) {
            case EQUAL:
                return c == 0;
            case GREATER_EQUAL:
                return c >= 0;
            case GREATER:
                return c > 0;
            case SMALLER:
                return c < 0;
            case SMALLER_EQUAL:
                return c <= 0;
            default:
                return c != 0;
        }
    }

    static Object negate(Object a) {
        if (a == null) {
            return null;
        }
        if (a instanceof Integer) {
            return -(Integer) a;
        }
        if (a instanceof Long) {
            return -(Long) a;
        }
        if (a instanceof Double || a instanceof Float) {
            return -((Number) a).doubleValue();
        }
        return toDecimal(a).negate();
    }

    /** Integers stay integers (long when they overflow an int), doubles stay doubles, other numbers are decimals. */
    static Object arithmetic(int opType, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        boolean integral = (a instanceof Integer || a instanceof Long || a instanceof Short || a instanceof Byte)
                && (b instanceof Integer || b instanceof Long || b instanceof Short || b instanceof Byte);
        if (integral && opType != DIVIDE) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long r = opType == ADD ? Math.addExact(x, y) : opType == SUBTRACT ? Math.subtractExact(x, y) : Math.multiplyExact(x, y);
            return a instanceof Long || b instanceof Long || r != (int) r ? (Object) r : (Object) (int) r;
        }
        if (integral) {
            long y = ((Number) b).longValue();
            if (y == 0) {
                throw ErrorFactory.error(3403);
            }
            long r = ((Number) a).longValue() / y;
            return a instanceof Long || b instanceof Long ? (Object) r : (Object) (int) r;
        }
        if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
            double x = ((Number) a).doubleValue();
            double y = ((Number) b).doubleValue();
            return opType == ADD ? x + y : opType == SUBTRACT ? x - y : opType == MULTIPLY ? x * y : x / y;
        }
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        switch (opType) {
            case ADD:
                return x.add(y);
            case SUBTRACT:
                return x.subtract(y);
            case MULTIPLY:
                return x.multiply(y);
            default:
                if (y.signum() == 0) {
                    throw ErrorFactory.error(3403);
                }
                return x.divide(y, MathContext.DECIMAL128);
        }
    }

    static BigDecimal toDecimal(Object a) {
        return a instanceof BigDecimal ? (BigDecimal) a : new BigDecimal(String.valueOf(a));
    }

    /**
     * Adds to the list the comparisons under this condition (through AND and OR) that have a
     * column of the named table and column on one side.
     */
    public void collectColumns(String tableName, String columnName, ArrayList matches) {
        if (opType == EQUAL && operands.length == 2) {
            if (operands[0].matchesTable(tableName, columnName) || operands[1].matchesTable(tableName, columnName)) {
                matches.add(this);
            }
            return;
        }
        for (DatabaseConnection operand : operands) {
            if (operand != null) {
                operand.collectColumns(tableName, columnName, matches);
            }
        }
    }

    /** True for a column reference to the named column of the named table. */
    public boolean matchesTable(String tableName, String columnName) {
        return false;
    }

    /** Writes a VALUELIST's rows, converted to the column types, to the store of its table. */
    public void persist(SqlSession session, PersistHandle store) {
        for (DatabaseConnection rowExpression : operands) {
            Object[] data;
            if (rowExpression.opType == ROW) {
                data = (Object[]) rowExpression.getValue(session);
            } else {
                data = new Object[] {rowExpression.getValue(session)};
            }
            if (columnTypes != null) {
                for (int i = 0; i < data.length && i < columnTypes.length; i++) {
                    data[i] = columnTypes[i].convert(session, data[i], rowExpression.opType == ROW ? rowExpression.operands[i].valueType : rowExpression.valueType);
                }
            }
            if (owner != null) {
                owner.insert(session, store, data);
            } else {
                store.indexRow(session, store.createRow(session, data, false));
            }
        }
        modified = false;
    }

    /**
     * The condition as a filter of the source query of the plan, or null when it cannot be sent
     * there: the plan then applies it to the rows it reads.
     */
    public QueryNode toQueryNode(SqlSession session, ScanPlan plan) {
        switch (opType) {
            case AND:
                return QueryNode.combineAnd(operands[0].toQueryNode(session, plan), operands[1].toQueryNode(session, plan));
            case OR: {
                QueryNode a = operands[0].toQueryNode(session, plan);
                QueryNode b = operands[1].toQueryNode(session, plan);
                return a == null || b == null ? null : QueryNode.combineOr(a, b);
            }
            case NOT: {
                if (operands[0].opType == IS_NULL) {
                    MetadataRefNode column = columnNode(operands[0].operands[0], plan);
                    return column == null ? null : new ProjectionNode(column);
                }
                QueryNode inner = operands[0].toQueryNode(session, plan);
                return inner == null || !sentWhole(operands[0], session, plan) ? null : new ParenNode(inner);
            }
            case IS_NULL:
            case IS_NOT_NULL: {
                MetadataRefNode column = columnNode(operands[0], plan);
                return column == null ? null : opType == IS_NULL ? new SortNode(column) : new ProjectionNode(column);
            }
            case IN: {
                MetadataRefNode column = columnNode(operands[0], plan);
                if (column == null || operands.length < 2 || operands[1].opType != VALUELIST) {
                    return null;
                }
                QueryNode result = null;
                for (DatabaseConnection item : operands[1].operands) {
                    if (!isOperand(item)) {
                        return null;
                    }
                    result = QueryNode.combineOr(result, new FilterNode(21, columnNode(operands[0], plan), item));
                }
                return result;
            }
            default:
                break;
        }
        int kind = filterKind(opType);
        if (kind == 0 || operands.length != 2) {
            return null;
        }
        MetadataRefNode column = columnNode(operands[0], plan);
        DatabaseConnection value = operands[1];
        if (column == null) {
            column = columnNode(operands[1], plan);
            value = operands[0];
            kind = reversedKind(kind);
        }
        return column == null || kind == 0 || !isOperand(value) ? null : new FilterNode(kind, column, value);
    }

    /** True when the whole condition, not only a part of it, can be sent to the source query. */
    private static boolean sentWhole(DatabaseConnection e, SqlSession session, ScanPlan plan) {
        if ((e.opType == AND || e.opType == OR) && e.operands.length == 2) {
            return sentWhole(e.operands[0], session, plan) && sentWhole(e.operands[1], session, plan);
        }
        return e.toQueryNode(session, plan) != null;
    }

    /** The filter kind of a comparison in the source query (21 = ... 27 LIKE); 0 when there is none. */
    static int filterKind(int opType) {
        switch (opType) {
            case EQUAL: return 21;
            case GREATER_EQUAL: return 22;
            case GREATER: return 23;
            case SMALLER: return 24;
            case SMALLER_EQUAL: return 25;
            case NOT_EQUAL: return 26;
            case LIKE: return 27;
            default: return 0;
        }
    }

    /** The kind of the comparison with its sides swapped (a &lt; b is b &gt; a); LIKE cannot be swapped. */
    static int reversedKind(int kind) {
        switch (kind) {
            case 22: return 25;
            case 23: return 24;
            case 24: return 23;
            case 25: return 22;
            case 27: return 0;
            default: return kind;
        }
    }

    /** The column node of the plan's source query for a column of the plan's table; null otherwise. */
    static MetadataRefNode columnNode(DatabaseConnection e, ScanPlan plan) {
        if (!(e instanceof ColumnReference) || ((ColumnReference) e).owner != plan || plan.table == null) {
            return null;
        }
        ColumnMetadata2 column = plan.table.getColumn(((ColumnReference) e).columnIndex);
        return column == null ? null : new MetadataRefNode(column);
    }

    /** True when the value is known before the source is read: constants, parameters and expressions of them. */
    static boolean isOperand(DatabaseConnection e) {
        if (e.opType == VALUE || e.opType == DYNAMIC_PARAM) {
            return true;
        }
        if (e instanceof ColumnReference || e instanceof AggregateFunction || e instanceof SubqueryCondition
                || e instanceof LogicalCondition || e.operands.length == 0) {
            return false;
        }
        for (DatabaseConnection operand : e.operands) {
            if (!isOperand(operand)) {
                return false;
            }
        }
        return true;
    }

    // ---- the value reader the source query reads the operands of its filters through

    @Override
    public Object readValue(AbstractDataAdapter adapter) {
        return fetchValue(adapter);
    }

    @Override
    public Object readObject(AbstractDataAdapter adapter, ColumnTypeInfo targetType) {
        return evaluate(adapter, targetType);
    }

    @Override
    public ColumnTypeInfo getValueType() {
        return valueType;
    }

    @Override
    public Object[] readValues(AbstractDataAdapter adapter, ColumnTypeInfo componentType) {
        if (opType == VALUELIST || opType == ROW) {
            Object[] values = new Object[operands.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = operands[i].readObject(adapter, componentType);
            }
            return values;
        }
        return new Object[] {readObject(adapter, componentType)};
    }

    @Override
    public Object[] readArray(AbstractDataAdapter adapter) {
        return readValues(adapter, null);
    }

    /** Only a value known before the source is read can narrow an index of the source. */
    @Override
    public boolean isIndexFilterable(int ordinal) {
        return isOperand(this);
    }

    // ---- the expression interface of the data adapters

    @Override
    public String toSqlString() {
        switch (opType) {
            case VALUE:
                return value == null ? "NULL" : value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : String.valueOf(value);
            case DYNAMIC_PARAM:
                return "?";
            case AND:
            case OR:
            case EQUAL:
            case GREATER_EQUAL:
            case GREATER:
            case SMALLER:
            case SMALLER_EQUAL:
            case NOT_EQUAL:
            case ADD:
            case SUBTRACT:
            case MULTIPLY:
            case DIVIDE:
            case CONCAT:
            case LIKE:
                return "(" + operands[0].toSqlString() + " " + operatorText() + " " + operands[1].toSqlString() + ")";
            case NOT:
                return "NOT " + operands[0].toSqlString();
            case NEGATE:
                return "-" + operands[0].toSqlString();
            case IS_NULL:
                return operands[0].toSqlString() + " IS NULL";
            case IS_NOT_NULL:
                return operands[0].toSqlString() + " IS NOT NULL";
            default: {
                StringBuilder sb = new StringBuilder("(");
                for (int i = 0; i < operands.length; i++) {
                    sb.append(i == 0 ? "" : ", ").append(operands[i].toSqlString());
                }
                return sb.append(')').toString();
            }
        }
    }

    private String operatorText() {
        switch (opType) {
            case AND: return "AND";
            case OR: return "OR";
            case EQUAL: return "=";
            case GREATER_EQUAL: return ">=";
            case GREATER: return ">";
            case SMALLER: return "<";
            case SMALLER_EQUAL: return "<=";
            case NOT_EQUAL: return "<>";
            case ADD: return "+";
            case SUBTRACT: return "-";
            case MULTIPLY: return "*";
            case DIVIDE: return "/";
            case CONCAT: return "||";
            default: return "LIKE";
        }
    }

    @Override
    public boolean matchesExpression(SqlExpression other) {
        if (!(other instanceof DatabaseConnection)) {
            return false;
        }
        DatabaseConnection e = (DatabaseConnection) other;
        if (e.opType != opType || e.operands.length != operands.length || e.parameterIndex != parameterIndex) {
            return false;
        }
        if (opType == VALUE && (value == null ? e.value != null : !value.equals(e.value))) {
            return false;
        }
        for (int i = 0; i < operands.length; i++) {
            if (!operands[i].matchesExpression(e.operands[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int getType() {
        return opType;
    }

    @Override
    public SqlExpression[] getChildren() {
        return operands;
    }

    @Override
    public int getChildCount() {
        return operands.length;
    }

    @Override
    public ColumnTypeInfo getDataType() {
        return valueType;
    }

    @Override
    public boolean isTrue() {
        return opType == VALUE && Boolean.TRUE.equals(value);
    }

    @Override
    public boolean isFalse() {
        return opType == VALUE && Boolean.FALSE.equals(value);
    }

    @Override
    public boolean isNull() {
        return opType == VALUE && value == null;
    }

    /** Replaces operands whose value does not depend on rows or parameters by their value. */
    @Override
    public void optimize() {
        for (int i = 0; i < operands.length; i++) {
            DatabaseConnection operand = operands[i];
            operand.optimize();
            if (operand.opType != VALUE && operand.isConstant() && operand.opType != ROW && operand.opType != VALUELIST) {
                DatabaseConnection folded = new DatabaseConnection(VALUE, EMPTY);
                folded.value = operand.getValue(null);
                folded.valueType = operand.valueType;
                folded.parent = this;
                operands[i] = folded;
            }
        }
    }

    @Override
    public SqlExpression getPrimaryChild() {
        return operands.length == 0 ? null : operands[0];
    }

    @Override
    public SqlExpression getParent() {
        return parent;
    }

    /** True when the value depends on no row and no parameter. */
    @Override
    public boolean isConstant() {
        if (opType == VALUE) {
            return true;
        }
        if (opType == DYNAMIC_PARAM) {
            return false;
        }
        for (DatabaseConnection operand : operands) {
            if (!operand.isConstant()) {
                return false;
            }
        }
        return operands.length > 0;
    }

    @Override
    public void addChild(SqlExpression child) {
        DatabaseConnection[] grown = new DatabaseConnection[operands.length + 1];
        System.arraycopy(operands, 0, grown, 0, operands.length);
        grown[operands.length] = (DatabaseConnection) child;
        grown[operands.length].parent = this;
        operands = grown;
    }

    @Override
    public void setDataType(TextTraits columnOrRelation) {
        if (columnOrRelation instanceof SqlTypes) {
            valueType = (SqlTypes) columnOrRelation;
        }
    }

    @Override
    public Object evaluate(AbstractDataAdapter adapter, ColumnTypeInfo dataType) {
        SqlSession session = adapter == null ? null : adapter.getOwnerSession();
        Object v = getValue(session);
        return dataType instanceof SqlTypes ? ((SqlTypes) dataType).convert(session, v, valueType) : v;
    }

    @Override
    public Object[] evaluateAll(AbstractDataAdapter adapter, ColumnTypeInfo dataType) {
        List<Object> values = new ArrayList<>();
        for (DatabaseConnection operand : operands) {
            values.add(operand.evaluate(adapter, dataType));
        }
        return values.toArray();
    }

    @Override
    public boolean hasFlag(int flags) {
        return (this.flags & flags) != 0;
    }

    @Override
    public Object evaluateRow(AbstractDataAdapter row) {
        return getValue(row.getOwnerSession());
    }

    @Override
    public ColumnTypeInfo getResultType() {
        return valueType;
    }

    @Override
    public Object[] evaluateRowAll(AbstractDataAdapter row) {
        return evaluateAll(row, null);
    }

    /** The value of a constant for a data adapter. */
    public Object fetchValue(AbstractDataAdapter adapter) {
        return getValue(adapter == null ? null : adapter.getOwnerSession());
    }

    @Override
    public String toString() {
        return toSqlString();
    }
}

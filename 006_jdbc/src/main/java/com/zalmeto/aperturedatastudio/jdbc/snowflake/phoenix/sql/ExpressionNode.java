package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.FilterQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.GroupQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.MetadataQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.NegatedQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.SortQuery;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.ValueReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a compiled SQL expression (HSQLDB's Expression): an operation (HSQLDB's OpTypes: 1
 * value, 2 column, 8 parameter, 40 to 46 comparisons, 47 IS NULL, 48 NOT, 49 AND, 50 OR, 53 LIKE,
 * 54 IN) over its operands. The query layer reads its value against a data source, and a
 * condition on a cached table is turned into the filter of the table's native query.
 */
public abstract class ExpressionNode implements ValueReader {

    /** A constant FALSE; isAlwaysFalse tells whether a condition can never hold. */
    public static final ExpressionNode FALSE_CHECK = new ValueExpression(Boolean.FALSE, ColumnType.forSqlType(16, 0, 0));

    static final ExpressionNode[] NO_OPERANDS = new ExpressionNode[0];

    /** The operation (HSQLDB's opType). */
    public int opType;
    /** The operation of a condition as the index ranges read it; the same as opType. */
    public int conditionType;
    public ExpressionNode[] operands;
    /** The operands under the name the index ranges read them by (args[2] is a bound of 42). */
    public ExpressionNode[] args;
    /** The type of the expression's value. */
    public ColumnType dataType;
    /** A comparison between a column and a value or parameter. */
    public boolean isSimple;
    /** A comparison (opTypes 40 to 46). */
    public boolean comparison;
    /** An equality (opType 40). */
    public boolean equality;

    protected ExpressionNode(int opType, ExpressionNode... operands) {
        this.opType = opType;
        this.conditionType = opType;
        this.operands = operands == null ? NO_OPERANDS : operands;
        this.args = this.operands;
        this.comparison = opType >= 40 && opType <= 46;
        this.equality = opType == 40;
        this.isSimple = comparison && this.operands.length == 2
            && ((this.operands[0].opType == 2 && isValueLike(this.operands[1]))
                || (this.operands[1].opType == 2 && isValueLike(this.operands[0])));
    }

    private static boolean isValueLike(ExpressionNode e) {
        return e.opType == 1 || e.opType == 8;
    }

    /** The operation of the expression (HSQLDB's getType()). */
    public int getType() {
        return opType;
    }

    /** The type of the expression's value. */
    public ColumnType getDataType() {
        return dataType;
    }

    public ExpressionNode leftArg() {
        return operands.length > 0 ? operands[0] : null;
    }

    public ExpressionNode rightArg() {
        return operands.length > 1 ? operands[1] : null;
    }

    public ExpressionNode[] getOperandArray() {
        return operands;
    }

    /** The column a condition is on: the first column operand, from the left. */
    public ColumnRef getColumn() {
        for (ExpressionNode e : operands) {
            if (e instanceof ColumnRef) {
                return (ColumnRef) e;
            }
        }
        return null;
    }

    /** The engine column the expression's column refers to. */
    public ColumnInfo getColumnRef() {
        ColumnRef c = getColumn();
        return c == null ? null : c.getColumnRef();
    }

    /** The column of the table the expression refers to, null when it refers to none. */
    public ExpressionNode resolveNode(BaseTable table) {
        for (ExpressionNode e : operands) {
            ExpressionNode found = e == null ? null : e.resolveNode(table);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether the expression is a column of the given table and name. */
    public boolean matches(String tableName, String columnName) {
        return false;
    }

    /** The value of the expression in the session (HSQLDB's getValue). */
    public abstract Object getValue(Session session);

    public static Object evaluate(ExpressionNode expression, Session session) {
        return expression.getValue(session);
    }

    /** The value read through a data source, in the given type. */
    public Object evaluate(AbstractPhoenixAdapter source, ColumnType type) {
        return readValue(source, type);
    }

    /** Whether the condition holds for the current rows of the session. */
    public boolean test(Session session) {
        return Boolean.TRUE.equals(getValue(session));
    }

    /** Whether the condition can never hold: a constant FALSE, or an AND with one. */
    public boolean isAlwaysFalse(ExpressionNode condition) {
        if (condition == null) {
            return false;
        }
        if (condition.opType == 1) {
            return Boolean.FALSE.equals(condition.getValue(null));
        }
        if (condition.opType == 49) {
            for (ExpressionNode e : condition.operands) {
                if (isAlwaysFalse(e)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Replaces the columns of the table by the given expressions (HSQLDB's replaceColumnReferences). */
    public ExpressionNode rebind(BaseTable table, ExpressionNode[] replacements) {
        for (int i = 0; i < operands.length; i++) {
            if (operands[i] != null) {
                operands[i] = operands[i].rebind(table, replacements);
            }
        }
        return this;
    }

    /** Adds to the list the equalities of this condition on the given column of the given table. */
    public void collectConditions(String tableName, String columnName, ArrayList list) {
        if (opType == 49) {
            for (ExpressionNode e : operands) {
                e.collectConditions(tableName, columnName, list);
            }
        } else if (equality && operands.length == 2
            && (operands[0].matches(tableName, columnName) || operands[1].matches(tableName, columnName))) {
            list.add(this);
        }
    }

    /** Adds the relation links of the equalities between columns of the table and another one. */
    public void collectSubqueries(Session session, List<ForeignKeyLink> links, BaseTable table) {
        if (opType == 49) {
            for (ExpressionNode e : operands) {
                e.collectSubqueries(session, links, table);
            }
        } else if (equality && operands[0] instanceof ColumnRef && operands[1] instanceof ColumnRef) {
            BaseTable left = ((ColumnRef) operands[0]).table;
            BaseTable right = ((ColumnRef) operands[1]).table;
            if (left != right && (left == table || right == table)) {
                List<ForeignKeyLink> found = ForeignKeyLink.buildLinks(session, left, right, this);
                if (found != null) {
                    links.addAll(found);
                }
            }
        }
    }

    /** Registers the equalities between columns of two tables as join pairs. */
    public void applyVisitor(Session session, JoinSetBuilder builder) {
        if (opType == 49) {
            for (ExpressionNode e : operands) {
                e.applyVisitor(session, builder);
            }
        } else if (equality && operands[0] instanceof ColumnRef && operands[1] instanceof ColumnRef) {
            builder.linkPair(session, (ColumnRef) operands[0], (ColumnRef) operands[1]);
        }
    }

    /** Registers the columns bound to a value by an equality. */
    public void applyVisitorAlt(Session session, JoinSetBuilder builder) {
        if (opType == 49) {
            for (ExpressionNode e : operands) {
                e.applyVisitorAlt(session, builder);
            }
        } else if (equality && operands[0] instanceof ColumnRef != operands[1] instanceof ColumnRef) {
            builder.notifyRow(session, operands[0] instanceof ColumnRef ? (ColumnRef) operands[0]
                : (ColumnRef) operands[1]);
        }
    }

    public QueryNode buildQuery(Session session, MaterializedTable table) {
        return buildQuery(session, table, null);
    }

    /**
     * The filter of the table's native query this condition gives, ANDed onto base; null when the
     * condition cannot be sent to the source (it is then checked on the rows read). Parts of an
     * AND that cannot be sent are left out.
     */
    public QueryNode buildQuery(Session session, MaterializedTable table, QueryNode base) {
        QueryNode node = toQuery(session, table);
        return QueryNode.combineAnd(base, node);
    }

    private QueryNode toQuery(Session session, MaterializedTable table) {
        switch (opType) {
            case 49: {
                QueryNode result = null;
                for (ExpressionNode e : operands) {
                    result = QueryNode.combineAnd(result, e.toQuery(session, table));
                }
                return result;
            }
            case 50: {
                QueryNode result = null;
                for (ExpressionNode e : operands) {
                    QueryNode part = e.toQuery(session, table);
                    if (part == null) {
                        return null;
                    }
                    result = QueryNode.combineOr(result, part);
                }
                return result;
            }
            case 48: {
                ExpressionNode inner = operands[0];
                if (inner.opType == 47) {
                    MetadataQuery column = columnQuery(inner.operands[0], table);
                    return column == null ? null : new GroupQuery(column);
                }
                QueryNode part = inner.isComplete(session, table) ? inner.toQuery(session, table) : null;
                return part == null ? null : new NegatedQuery(part);
            }
            case 47: {
                MetadataQuery column = columnQuery(operands[0], table);
                return column == null ? null : new SortQuery(column);
            }
            case 54: {
                MetadataQuery column = columnQuery(operands[0], table);
                if (column == null) {
                    return null;
                }
                QueryNode result = null;
                for (int i = 1; i < operands.length; i++) {
                    if (!isOperand(operands[i], table)) {
                        return null;
                    }
                    result = QueryNode.combineOr(result, new FilterQuery(21, columnQuery(operands[0], table),
                        operandOf(operands[i], table)));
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
        MetadataQuery column = columnQuery(operands[0], table);
        ExpressionNode value = operands[1];
        if (column == null) {
            column = columnQuery(operands[1], table);
            value = operands[0];
            kind = reversedKind(kind);
        }
        if (column == null || kind == 0 || !isOperand(value, table)) {
            return null;
        }
        return new FilterQuery(kind, column, operandOf(value, table));
    }

    /** Whether the whole condition, with no part of an AND left out, is sent to the source. */
    private boolean isComplete(Session session, MaterializedTable table) {
        if (opType == 49 || opType == 50) {
            for (ExpressionNode e : operands) {
                if (!e.isComplete(session, table)) {
                    return false;
                }
            }
            return operands.length > 0;
        }
        return toQuery(session, table) != null;
    }

    /** The filter kind of a comparison (the kinds NativeField.acceptsOperatorCode reads); 0 if none. */
    private static int filterKind(int opType) {
        switch (opType) {
            case 40: return 21;
            case 41:
            case 42: return 22;
            case 43: return 23;
            case 44: return 24;
            case 45: return 25;
            case 46: return 26;
            case 53: return 27;
            default: return 0;
        }
    }

    /** The kind of the comparison with its sides swapped (a &lt; b is b &gt; a). */
    private static int reversedKind(int kind) {
        switch (kind) {
            case 22: return 25;
            case 23: return 24;
            case 24: return 23;
            case 25: return 22;
            case 27: return 0;
            default: return kind;
        }
    }

    /** The column node of the table's native query for a column of the table; null otherwise. */
    private static MetadataQuery columnQuery(ExpressionNode e, MaterializedTable table) {
        if (!(e instanceof ColumnRef) || ((ColumnRef) e).table != table || table.table == null) {
            return null;
        }
        Column column = table.table.getColumn(((ColumnRef) e).columnIndex);
        return column == null ? null : new MetadataQuery(column);
    }

    /** Whether the expression has a value of its own while the table is read. */
    private static boolean isOperand(ExpressionNode e, MaterializedTable table) {
        if (e == null) {
            return false;
        }
        if (e instanceof ColumnRef) {
            return ((ColumnRef) e).table != table;
        }
        if (e.opType == 1 || e.opType == 8) {
            return true;
        }
        for (ExpressionNode o : e.operands) {
            if (!isOperand(o, table)) {
                return false;
            }
        }
        return e.operands.length > 0 && !(e instanceof CompoundExpression);
    }

    /** A column of another table is read as a constant of the current row there. */
    private static ValueReader operandOf(ExpressionNode e, MaterializedTable table) {
        if (e instanceof ColumnRef) {
            return ((ColumnRef) e).asConstant();
        }
        return e;
    }

    /** The expression as text, for the plan description. */
    public String describe(Session session, int blanks) {
        StringBuilder sb = new StringBuilder();
        sb.append(operationName(opType)).append('[');
        for (int i = 0; i < operands.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(operands[i] == null ? "NULL" : operands[i].describe(session, blanks));
        }
        return sb.append(']').toString();
    }

    static String operationName(int opType) {
        switch (opType) {
            case 39: return "IS NOT NULL";
            case 40: return "EQUAL";
            case 41:
            case 42: return "GREATER_EQUAL";
            case 43: return "GREATER";
            case 44: return "SMALLER";
            case 45: return "SMALLER_EQUAL";
            case 46: return "NOT_EQUAL";
            case 47: return "IS_NULL";
            case 48: return "NOT";
            case 49: return "AND";
            case 50: return "OR";
            case 53: return "LIKE";
            case 54: return "IN";
            case 94: return "ORDER BY";
            default: return "OPERATION " + opType;
        }
    }

    @Override
    public Object readObject(AbstractPhoenixAdapter source) {
        return getValue(source == null ? null : source.getOwnerSession());
    }

    @Override
    public Object readValue(AbstractPhoenixAdapter source, AggregateContext context) {
        Object value = readObject(source);
        if (value != null && context instanceof ColumnType && dataType != null && context != dataType) {
            return ((ColumnType) context).convertValue(source == null ? null : source.getOwnerSession(), value,
                dataType);
        }
        return value;
    }

    @Override
    public AggregateContext getValueType() {
        return dataType;
    }

    @Override
    public Object[] readValues(AbstractPhoenixAdapter source, AggregateContext context) {
        return new Object[] {readValue(source, context)};
    }

    @Override
    public Object[] readAll(AbstractPhoenixAdapter source) {
        return new Object[] {readObject(source)};
    }

    /** Whether the expression can be sent to the source in a query of the kind. */
    @Override
    public boolean isSupported(int queryKind) {
        for (ExpressionNode e : operands) {
            if (e != null && !e.isSupported(queryKind)) {
                return false;
            }
        }
        return true;
    }
}

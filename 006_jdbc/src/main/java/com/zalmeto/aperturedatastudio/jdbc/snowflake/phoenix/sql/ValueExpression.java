package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SqlType;

/**
 * A constant of an expression (HSQLDB's ExpressionValue): a value with its type. Read in another
 * type, the value is converted to it.
 */
public class ValueExpression extends ExpressionNode {

    private final Object value;
    private final ColumnType type;

    public ValueExpression(Object value, SqlType type) {
        super(1);
        this.value = value;
        this.type = (ColumnType) type;
        this.dataType = this.type;
    }

    @Override
    public Object getValue(Session session) {
        return value;
    }

    @Override
    public String describe(Session session, int blanks) {
        return "VALUE = " + value;
    }

    @Override
    public Object readObject(AbstractPhoenixAdapter source) {
        return value;
    }

    @Override
    public Object readValue(AbstractPhoenixAdapter source, AggregateContext context) {
        if (context instanceof ColumnType && context != type && value != null) {
            return ((ColumnType) context).convertValue(source == null ? null : source.getOwnerSession(), value, type);
        }
        return value;
    }

    @Override
    public AggregateContext getValueType() {
        return type;
    }

    @Override
    public Object[] readValues(AbstractPhoenixAdapter source, AggregateContext context) {
        return new Object[] {readValue(source, context)};
    }

    @Override
    public Object[] readAll(AbstractPhoenixAdapter source) {
        return new Object[] {value};
    }

    /** A constant can be used in a query of any kind. */
    @Override
    public boolean isSupported(int queryKind) {
        return true;
    }
}

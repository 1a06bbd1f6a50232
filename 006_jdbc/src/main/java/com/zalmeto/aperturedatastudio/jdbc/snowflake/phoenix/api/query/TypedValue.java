/*
 * Wraps an inner expression as a kind-35 node that adds a position, a label, a column type and a
 * nullable flag, and lets a visitor handle it through its own accept overload.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

public class TypedValue extends DelegatingQuery
{
    static String footprint = "$Revision$";

    int position;

    String label;

    ColumnType valueType;

    boolean nullable;

    public TypedValue(int position, boolean nullable, QueryNode inner, String label, ColumnType type)
    {
        super(35, inner);
        this.position = position;
        this.nullable = nullable;
        this.label = label;
        this.valueType = type;
    }

    @Override
    public boolean isComposite()
    {
        return false;
    }

    public int getPosition()
    {
        return this.position;
    }

    public String getLabel()
    {
        return this.label;
    }

    public ColumnType getValueType()
    {
        return this.valueType;
    }

    public boolean isNullable()
    {
        return this.nullable;
    }

    @Override
    public void accept(QueryVisitor visitor)
            throws SqlException
    {
        visitor.accept(this);
    }

    @Override
    public QueryNode copy()
    {
        // Deep-copies the inner node but passes the same label and type objects, which the copy
        // then shares.
        return new TypedValue(this.position, this.nullable, getInner().copy(), this.label, this.valueType);
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        return copy();
    }
}

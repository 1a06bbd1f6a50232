/*
 * Contract for a node in an SQL expression tree. Each node has a type code, children, a parent and
 * a data type. A node can be rendered back to SQL text, simplified in place, and evaluated against
 * an AbstractDataAdapter row to one value or an array of values.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TextTraits;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;

public interface SqlExpression {

    int TYPE_UNDEFINED = 0;
    int TYPE_VALUE = 1;
    int TYPE_COLUMN = 2;
    int TYPE_OPERATOR = 2;
    int TYPE_FUNCTION = 3;

    String toSqlString();

    boolean matchesExpression(SqlExpression other);

    @Override
    boolean equals(Object other);

    int getType();

    SqlExpression[] getChildren();

    int getChildCount();

    ColumnTypeInfo getDataType();

    boolean isTrue();

    boolean isFalse();

    boolean isNull();

    void optimize();

    SqlExpression getPrimaryChild();

    SqlExpression getParent();

    boolean isConstant();

    void addChild(SqlExpression child);

    void setDataType(TextTraits columnOrRelation);

    Object evaluate(AbstractDataAdapter adapter, ColumnTypeInfo dataType);

    Object[] evaluateAll(AbstractDataAdapter adapter, ColumnTypeInfo dataType);

    boolean hasFlag(int flags);

    /**
     * Row evaluation declares PhoenixException and takes no explicit type, unlike evaluate and
     * evaluateAll, which take a ColumnTypeInfo and declare no checked exception.
     */
    Object evaluateRow(AbstractDataAdapter row) throws PhoenixException;

    ColumnTypeInfo getResultType();

    Object[] evaluateRowAll(AbstractDataAdapter row) throws PhoenixException;
}

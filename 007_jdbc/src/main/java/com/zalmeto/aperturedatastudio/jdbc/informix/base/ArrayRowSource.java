package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import java.sql.SQLException;

/**
 * The rows of an array's result set: one per element, its value converted for the column type.
 */
public class ArrayRowSource {
    private final Object[] elements;
    private final int elementInfo;
    private final StatementContext context;

    public ArrayRowSource(Object[] elements, int elementInfo, StatementContext context) {
        this.elements = elements;
        this.elementInfo = elementInfo;
        this.context = context;
    }

    public int getRowCount() {
        return elements.length;
    }

    /** The element of the 1-based row as a value of the JDBC type, no longer than the element precision. */
    public Object getValue(int row, int jdbcType) throws SQLException {
        ArrayElement element = (ArrayElement) elements[row - 1];
        return element == null ? null
                : element.getObject(ArrayElement.toLocalType(jdbcType), elementInfo > 0 ? elementInfo : Integer.MAX_VALUE,
                        -9999, context.connection, context.exceptions);
    }
}

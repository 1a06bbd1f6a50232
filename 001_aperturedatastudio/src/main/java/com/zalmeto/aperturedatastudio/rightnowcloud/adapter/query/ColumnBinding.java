/*
 * Pairs a metadata column with a flag marking it as outer, as an immutable value whose clone
 * copies both fields.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.query;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.Column;

public class ColumnBinding {

    static String revision = "$Revision$";

    private final Column column;
    private final boolean outer;

    public ColumnBinding(Column column, boolean outer) {
        this.column = column;
        this.outer = outer;
    }

    @Override
    public ColumnBinding clone() {
        return new ColumnBinding(column, outer);
    }

    /**
     * The single-argument form leaves the binding non-outer, the same as passing false.
     */
    public ColumnBinding(Column column) {
        this.column = column;
        this.outer = false;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isOuter() {
        return outer;
    }

}

/*
 * Pairs one column's metadata with one value, so the pair can be written out as name=value by
 * appendTo.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;

public class Cell {
    private Column meta;
    private Object value;

    public Cell(final Column meta, final Object value) {
        this.meta = meta;
        this.value = value;
    }

    public Column getMeta() {
        return this.meta;
    }

    public Object getValue() {
        return this.value;
    }

    /**
     * Writes the name from the column's definition, then the value; meta must be non-null here,
     * while a null value prints as null.
     */
    public void appendTo(final StringBuilder b) {
        b.append(this.meta.getDefinition().getName());
        b.append("=");
        b.append(this.value);
    }

}

package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

/**
 * A column of an entity as the adapter sees it: its name, its position in
 * the rows the engine hands over and its index in the source rows.
 */
public abstract class ColumnMetadata extends MetadataBase {
    static String revision = "$Revision$";

    /** Position of the column's value in a row of the engine. */
    public abstract int getPosition();

    /** Index of the column in the rows read from the source. */
    public abstract int getSourceIndex();

    /** True when the source generates the value. */
    public abstract boolean isAutoIncrement();
}

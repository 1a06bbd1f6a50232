package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

/** The default sizes and string filter flags of a column of a type. */
public abstract class ColumnDefinition {
    public final int length;
    public final int precision;
    public final int scale;
    public final int stringFilterFlags;

    protected ColumnDefinition(int length, int precision, int scale, int stringFilterFlags) {
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.stringFilterFlags = stringFilterFlags;
    }

    /** The name the column's data type is registered under. */
    public abstract String getDataTypeName();
}

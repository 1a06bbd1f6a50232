package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

/**
 * A column of a procedure's parameters or result.
 */
public abstract class ColumnMeta {

    protected String name;
    protected int type;
    protected int precision;
    protected int length;
    protected int scale;
    protected int offset;
    protected boolean nullable = true;
    protected String defaultValue;
    protected String remarks;

    /** The name of the column at a position inside this one, or null when it has none. */
    public abstract String getNameAt(int pos);

    public abstract int getPrecision();

    /** The number of result columns inside this one. */
    public int getResultCount() {
        int n = 0;
        while (getNameAt(n) != null)
            n++;
        return n;
    }

    /** The name of the result column at the position. */
    public String getResult(int pos) {
        return getNameAt(pos);
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getScale() {
        return scale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getRemarks() {
        return remarks;
    }
}

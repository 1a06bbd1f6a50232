package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool;

/**
 * Statistics of the values of one native type seen in a column: how many, and the widest
 * precision (width) and scale (depth) among them.
 */
public class SchemaToolBucket {

    public int count;
    public int precision;
    public int scale;
    private String nativeTypeName;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getWidth() {
        return precision;
    }

    public long getDepth() {
        return scale;
    }

    public String getNativeTypeName() {
        return nativeTypeName;
    }

    public void setNativeTypeName(String nativeTypeName) {
        this.nativeTypeName = nativeTypeName;
    }
}

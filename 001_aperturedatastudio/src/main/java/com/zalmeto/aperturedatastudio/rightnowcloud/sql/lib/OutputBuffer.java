package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

/**
 * Text written piece by piece.
 */
public class OutputBuffer {

    protected final StringBuilder buffer = new StringBuilder();

    public void writeString(String value) {
        buffer.append(value);
    }

    /** Drops the text written so far. */
    public void reset() {
        buffer.setLength(0);
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/**
 * How a column reader sizes its buffers: the initial size of a character value and the most
 * characters one value may keep (longer values are cut there).
 */
public class BufferOptions {
    private int defaultStringSize;
    private int lengthLimit = -1;

    protected BufferOptions() {
    }

    public BufferOptions(int defaultStringSize, int lengthLimit) {
        this.defaultStringSize = defaultStringSize;
        this.lengthLimit = lengthLimit;
    }

    public int getDefaultStringSize() {
        return defaultStringSize;
    }

    public int getLengthLimit() {
        return lengthLimit;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** Collects the chars of one value as they are decoded. */
public class CharAccumulator {
    protected char[] chars;
    protected int count;
    public final BaseExceptions exceptions;

    public CharAccumulator(int initialSize, BaseExceptions exceptions) {
        this.chars = new char[Math.max(initialSize, 16)];
        this.exceptions = exceptions;
    }

    public void open() { count = 0; }

    public void reset() { count = 0; }

    public void append(char[] src, int offset, int len) {
        if (count + len > chars.length) chars = java.util.Arrays.copyOf(chars, Math.max(chars.length * 2, count + len));
        System.arraycopy(src, offset, chars, count, len);
        count += len;
    }

    public int length() { return count; }

    public java.io.Reader getReader() { return new java.io.CharArrayReader(chars, 0, count); }

    @Override
    public String toString() { return new String(chars, 0, count); }
}

package com.zalmeto.aperturedatastudio.jdbc.oracle.util;

import java.util.Arrays;

/**
 * A growing byte array written at absolute offsets, so that length slots can be patched after the
 * contents are written.
 */
public class ByteWriter {
    private byte[] data = new byte[256];
    private int size;

    private void ensure(int end) {
        if (end > data.length)
            data = Arrays.copyOf(data, Math.max(end, data.length * 2));
        if (end > size)
            size = end;
    }

    public void writeByte(int offset, byte b) throws ConversionException {
        ensure(offset + 1);
        data[offset] = b;
    }

    public void writeBytes(int offset, byte[] bytes) throws ConversionException {
        copyBytes(offset, bytes, 0, bytes.length);
    }

    public void copyBytes(int offset, byte[] bytes, int from, int length) throws ConversionException {
        ensure(offset + length);
        System.arraycopy(bytes, from, data, offset, length);
    }

    /** Four bytes, big-endian. */
    public void writeInt(int offset, int value) throws ConversionException {
        ensure(offset + 4);
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, size);
    }
}

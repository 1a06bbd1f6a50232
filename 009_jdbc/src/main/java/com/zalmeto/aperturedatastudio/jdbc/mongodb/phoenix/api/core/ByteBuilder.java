package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer: text appended as UTF-8, and the binary form of values written with
 * big-endian numbers and length-prefixed strings (an int length, then the UTF-8 bytes).
 */
public class ByteBuilder {
    private byte[] buffer;
    private int top;

    public ByteBuilder() {
        this(16);
    }

    public ByteBuilder(int initialCapacity) {
        buffer = new byte[Math.max(1, initialCapacity)];
    }

    private void ensure(int more) {
        if (top + more > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(top + more, buffer.length * 2));
        }
    }

    public ByteBuilder appendByte(byte b) {
        ensure(1);
        buffer[top++] = b;
        return this;
    }

    public ByteBuilder append(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return writeBytes(b, 0, b.length);
    }

    public ByteBuilder appendChar(char c) {
        return c < 128 ? appendByte((byte) c) : append(String.valueOf(c));
    }

    public ByteBuilder writeByte(byte b) {
        return appendByte(b);
    }

    public ByteBuilder writeInt(int i) {
        ensure(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[top++] = (byte) (i >> shift);
        }
        return this;
    }

    public ByteBuilder writeLong(long l) {
        ensure(8);
        for (int shift = 56; shift >= 0; shift -= 8) {
            buffer[top++] = (byte) (l >> shift);
        }
        return this;
    }

    public ByteBuilder writeBytes(byte[] b, int offset, int length) {
        ensure(length);
        System.arraycopy(b, offset, buffer, top, length);
        top += length;
        return this;
    }

    public ByteBuilder write(byte[] b, int offset, int length) {
        return writeBytes(b, offset, length);
    }

    /** The UTF-8 bytes of s; a length written before them is the caller's. */
    public ByteBuilder writeString(String s) {
        return append(s);
    }

    public int size() {
        return top;
    }

    /** A copy of the bytes written. */
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, top);
    }

    /** The bytes read as UTF-8 text. */
    public String toText() {
        return new String(buffer, 0, top, StandardCharsets.UTF_8);
    }

    /** A copy of the bytes as a binary value. */
    public BinaryValue toBinary() {
        final byte[] bytes = toByteArray();
        return new BinaryValue() {
            public byte[] getBytes() {
                return bytes;
            }

            public boolean isEmpty() {
                return bytes.length == 0;
            }

            public long length() {
                return bytes.length;
            }
        };
    }

    @Override
    public String toString() {
        return toText();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result;

/**
 * A request on a large object or its response (HSQLDB's ResultLob): which lob, which operation
 * (kind: 1 get bytes, 2 set bytes, 3 get chars, 4 set chars, 9 truncate, 10 get length,
 * 11 set length, 12 delete), the offset and length, and the bytes or characters moved.
 */
public class LobRequest extends QueryResult {

    /** The mode of a large object request or response. */
    static final int LARGE_OBJECT_OP = 18;

    private final long lobId;
    private final int kind;
    private final long offset;
    private final long length;
    private final byte[] bytes;
    private final char[] chars;

    public LobRequest(int kind, long lobId, long offset, long length, byte[] bytes, char[] chars) {
        super(LARGE_OBJECT_OP);
        this.kind = kind;
        this.lobId = lobId;
        this.offset = offset;
        this.length = length;
        this.bytes = bytes;
        this.chars = chars;
    }

    public long getId() {
        return lobId;
    }

    public int getKind() {
        return kind;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }

    public byte[] getByteArray() {
        return bytes;
    }

    public char[] getReader() {
        return chars;
    }
}

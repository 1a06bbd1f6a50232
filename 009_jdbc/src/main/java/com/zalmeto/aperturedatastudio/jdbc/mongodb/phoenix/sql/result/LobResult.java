package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result;

/**
 * A request on a LOB held by the session (HSQLDB's ResultLob): the operation (sub type), the LOB,
 * the offset and length of the part, and the bytes or characters to write.
 */
public class LobResult extends QueryResult {

    private static final int LARGE_OBJECT_OP = 18;

    private final int subType;
    private final long lobId;
    private final long offset;
    private final long blockLength;
    private final byte[] byteArray;
    private final char[] charArray;

    public LobResult(int subType, long lobId, long offset, long blockLength, byte[] byteArray, char[] charArray) {
        super(LARGE_OBJECT_OP);
        this.subType = subType;
        this.lobId = lobId;
        this.offset = offset;
        this.blockLength = blockLength;
        this.byteArray = byteArray;
        this.charArray = charArray;
    }

    public int getSubType() {
        return subType;
    }

    public long getLobId() {
        return lobId;
    }

    public long getOffset() {
        return offset;
    }

    public long getBlockLength() {
        return blockLength;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    public char[] getCharArray() {
        return charArray;
    }
}

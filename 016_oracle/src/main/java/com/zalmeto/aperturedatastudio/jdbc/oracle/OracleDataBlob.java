package com.zalmeto.aperturedatastudio.jdbc.oracle;

/**
 * A BLOB column value as fetched: the length if the server sent it (else -1) and the
 * first cachedLength bytes if they came with the row (else -1).
 */
public class OracleDataBlob {
    public int lobLength = -1;
    public int cachedLength = -1;
    public byte[] cachedData;
}

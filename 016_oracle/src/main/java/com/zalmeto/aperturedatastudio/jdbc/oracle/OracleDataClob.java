package com.zalmeto.aperturedatastudio.jdbc.oracle;

/**
 * A CLOB column value as fetched: the length in chars if the server sent it (else -1)
 * and the first prefetchLength bytes if they came with the row (else -1).
 */
public class OracleDataClob {
    public long lobLength = -1;
    public int prefetchLength = -1;
    public byte[] prefetchData;
}

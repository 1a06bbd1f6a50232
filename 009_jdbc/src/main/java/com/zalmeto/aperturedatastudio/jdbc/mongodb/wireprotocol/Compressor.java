package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

/**
 * Base class to be extended by the mongodb wire message compression algorithms.
 */
public abstract class Compressor {
    /**
     * Compress the buffer from [offset, offset + length) and store compressed buffer
     * into <code>compressed</code>.
     *
     * @param sourceBuf The source buffer
     * @param offset The source offset
     * @param length The source length
     * @param compressedBuf The buffer to hold compressed data
     * @param compressedIndex The index into compressed buffer to store the data
     * @return Actual byte-size of compressed data stored in <code>compressed</code>.
     * @throws PhoenixException on error
     */
    public abstract int compress(byte[] sourceBuf, int offset, int length, byte[] compressedBuf, int compressedIndex) throws PhoenixException;

    /**
     * Decompress the buffer from [offset, offset + length) and store decompressed buffer
     * into <code>decompressed</code>.
     *
     * @param sourceBuf The source buffer
     * @param offset The source offset
     * @param length The source length
     * @param decompressedBuf The buffer to hold decompressed data
     * @param decompressedIndex The index into decompressed buffer to store the data
     * @return Number of bytes decompressed.
     * @throws PhoenixException on error
     */
    public abstract int decompress(byte[] sourceBuf, int offset, int length, byte[] decompressedBuf, int decompressedIndex) throws PhoenixException;
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Zlib compression.
 *
 */
public class ZlibCompressor extends Compressor {
    /**
     * One deflater and one inflater per instance, reset on every call, so calls on the same
     * instance must not overlap.
     */
    Deflater deflater = new Deflater();
    Inflater inflater = new Inflater();
    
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
    @Override
    public int compress(byte[] sourceBuf, int offset, int length, byte[] compressedBuf, int compressedIndex) throws PhoenixException {
        try {
            deflater.reset();
            deflater.setInput(sourceBuf, offset, length);
            // Marks the input complete so a single deflate call writes the whole stream, trailer
            // included.
            deflater.finish();

            int size = deflater.deflate(compressedBuf, compressedIndex, compressedBuf.length-compressedIndex);
            // Output must fit between compressedIndex and the end of compressedBuf; if room runs
            // out the stream is unfinished and 10231 is raised rather than returning truncated
            // data.
            if (!deflater.finished()) {
                throw ExceptionFactory.newException(10231);
            }
            return size;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw ExceptionFactory.newException(10232, new Object[]{e});
        }
    }

    /**
     * Decompress the buffer from [offset, offset + length) and store decompressed buffer
     * into <code>decompressed</code>.
     *
     * @param source The source buffer
     * @param offset The source offset
     * @param length The source length
     * @param decompressedBuf The buffer to hold decompressed data
     * @param decompressedIndex The index into decompressed buffer to store the data
     * @return Number of bytes decompressed.
     * @throws PhoenixException on error
     */
    @Override
    public int decompress(byte[] source, int offset, int length, byte[] decompressedBuf, int decompressedIndex) throws PhoenixException {
        try {
            inflater.reset();
            inflater.setInput(source, offset, length);
            int size = inflater.inflate(decompressedBuf, decompressedIndex, decompressedBuf.length-decompressedIndex);
            // Unfinished means the space after decompressedIndex was too small or the input
            // stopped before the stream end. Malformed input raises 10233 instead.
            if (!inflater.finished()) {
                throw ExceptionFactory.newException(10234);
            }
            return size;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw ExceptionFactory.newException(10235, new Object[]{e});
        } catch (DataFormatException e) {
            throw ExceptionFactory.newException(10233, new Object[]{e});
        }
    }
}

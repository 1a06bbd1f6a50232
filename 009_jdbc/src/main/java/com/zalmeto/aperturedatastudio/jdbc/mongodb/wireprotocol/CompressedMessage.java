/*
 * Wraps another request message in a compressed envelope on the way out and unwraps compressed
 * replies on the way in. To send, prepare binds the inner message and an output buffer.
 * computeLength then serializes the inner message into that buffer and compresses it into
 * compressedBuffer. write emits the header and the compressed bytes, so these three calls must run
 * in that order. To receive, decompress reads the header from a ResponseBuffer, decompresses the
 * rest and swaps the result into that buffer in place. compressedBuffer is reused scratch storage
 * for both directions.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.wireprotocol;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.RequestBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.ResponseBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

import java.io.IOException;

public class CompressedMessage extends RequestMessage {

    public static final byte UNKNOWN = -1;
    public static final byte NONE = 0;
    public static final byte RESERVED_1 = 1;
    public static final byte ZLIB = 2;
    public static final byte RESERVED_3 = 3;

    int compressorId = 0;
    Compressor compressor;

    int uncompressedSize;

    byte[] compressedBuffer;

    RequestBuffer output;
    int compressedLength;
    RequestMessage wrappedMessage;

    public static byte idFromName(String name) {
        switch (name.toLowerCase()) {
            case "none" :
                return NONE;
            case "zlib" :
                return ZLIB;
            case "zstd" :
            case "snappy" :
            default :
                return UNKNOWN;
        }
    }

    public CompressedMessage() {
        opCode = 2012;
        compressedBuffer = new byte[1024];
    }

    /**
     * Only ZLIB installs a compressor; any other id just records the id and keeps whatever
     * compressor is already set. An unchanged id does nothing, so one ZlibCompressor is built and
     * then reused.
     */
    public void setCompressorId(byte id) {
        if (compressorId != id) {
            compressorId = id;

            switch (compressorId) {
                case ZLIB :
                    compressor = new ZlibCompressor();
                    break;
                case NONE :
                case RESERVED_1 :
                case RESERVED_3 :
                default :
                    break;
            }
        }
    }

    public void prepare(byte id, RequestMessage source, RequestBuffer output) {
        setCompressorId(id);
        this.wrappedMessage = source;
        this.output = output;
        // Clears the cached length so that the next getLength call reruns computeLength for the
        // new inner message.
        length = -1;
    }

    private static int HEADER_SIZE = 9;

    @Override
    int computeLength() {
        uncompressedSize = wrappedMessage.computeLength();
        // worst-case deflate expansion (as in zlib compressBound) plus the existing margin
        int compressedBound = uncompressedSize + (uncompressedSize >> 12) + (uncompressedSize >> 14)
            + (uncompressedSize >> 25) + 50;
        // For example, 16384 uncompressed bytes give 16384 + 4 + 1 + 0 + 50 = 16439, and the
        // buffer is replaced only when it is smaller than that.
        if (compressedBuffer.length < compressedBound)
            compressedBuffer = new byte[compressedBound];

        // The inner message is serialized here rather than in write, because its compressed size
        // has to be known before length can be returned.
        output.prepare(uncompressedSize);
        wrappedMessage.write(output);

        if (output.connection.snoopSocket != null)
            output.connection.logTraceBytes("DATA PRIOR TO COMPRESSION: ", 2, output.getBuffer(), 0, output.getPosition());

        // the first four bytes of the serialized message are skipped
        compressedLength = compressor.compress(
            output.getBuffer(), 4, output.getPosition() - 4, compressedBuffer, 0);

        // As in the other messages, length leaves out the leading opCode int that write emits; the
        // other 9 bytes are the inner opCode, uncompressedSize and the compressor byte.
        length = HEADER_SIZE + compressedLength;
        return length;
    }

    @Override
    public void write(RequestBuffer writer) throws PhoenixException {
        writer.writeInt(opCode);
        writer.writeInt(wrappedMessage.opCode);
        writer.writeInt(uncompressedSize);
        writer.writeByte(ZLIB);

        try {
            // Flushing first keeps the buffered header bytes ahead of the compressed body, which
            // goes straight to the output stream instead of through the buffer.
            writer.flush();
            writer.outputStream.write(compressedBuffer, 0, compressedLength);
        } catch (IOException e) {
            throw ExceptionFactory.newException(1018, new Object[] { e });
        }
    }

    int decompress(ResponseBuffer source) {
        int mt = source.readInt();
        uncompressedSize = source.readInt();
        byte cId = source.readByte();

        // Everything after the header up to messageLength is compressed payload; when the buffer
        // cannot hold it, the unread bytes are moved to the start of a larger array.
        int compressedSize = source.messageLength - source.readPos;
        if (source.buffer.length < compressedSize) {
            byte[] largerBuffer = new byte[compressedSize];
            int unreadDataLength = source.writePos - source.readPos;
            System.arraycopy(source.buffer, source.readPos, largerBuffer, 0, unreadDataLength);
            source.buffer = largerBuffer;
            source.readPos = 0;
            source.writePos = unreadDataLength;
        }

        if (compressedSize > source.writePos - source.readPos) {
            source.fill(compressedSize);
        }
        setCompressorId(cId);

        if (uncompressedSize < 0)
            throw ExceptionFactory.newException(10233, new Object[] { "The uncompressed message size is invalid." });

        if (compressedBuffer.length < uncompressedSize)
            compressedBuffer = new byte[uncompressedSize];

        int decompressedLength = compressor.decompress(source.buffer, source.readPos, compressedSize, compressedBuffer, 0);
        if (source.connection.snoopSocket != null) {
            source.connection.logTraceBytes("DATA AFTER DECOMPRESSION: ", 2, compressedBuffer, 0, decompressedLength);
        }

        // swap buffers so the source reads the decompressed data
        byte[] useBuffer = compressedBuffer;
        compressedBuffer = source.buffer;
        source.buffer = useBuffer;
        source.readPos = 0;
        source.writePos = decompressedLength;

        if (decompressedLength != uncompressedSize)
            throw ExceptionFactory.newException(10233, new Object[] { "The number of decompressed bytes is unexpected." });
        return mt;
    }

}

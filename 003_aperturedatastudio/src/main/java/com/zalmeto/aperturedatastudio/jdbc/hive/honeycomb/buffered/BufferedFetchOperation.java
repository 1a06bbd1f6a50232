package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.buffered;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.BaseTransport;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.BufferedByteStream;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Rows copied out of the shared read buffer so that another operation can use it; each row keeps
 * the bytes it had on the wire, and the row ends are recorded. Once filled, the rows are read back
 * through this reader as they would have been read from the socket.
 */
public class BufferedFetchOperation extends PacketReader {
    public final RowBytes byteSource = new RowBytes();
    private long readPosition;

    public BufferedFetchOperation(BaseTransport transport, int initialSize) {
        super(transport, initialSize);
    }

    @Override
    public int readRaw(byte[] buf, int destOffset, int bufferBytes) throws SQLException {
        int n = (int) Math.min(bufferBytes, Math.min(buf.length - destOffset, byteSource.size() - readPosition));
        if (n <= 0) {
            endOfData = true;
            return 0;
        }
        try {
            n = byteSource.read(readPosition, buf, destOffset, n);
        } catch (ConversionException e) {
            throw connection.exceptions.createException(e);
        }
        readPosition += n;
        return n;
    }

    /** The copied bytes, with the offset where each row ends and the byte that ended it. */
    public static class RowBytes extends BufferedByteStream {
        public final ArrayList<Long> rowEnds = new ArrayList<>();
        public final ArrayList<Byte> rowTerminators = new ArrayList<>();
        private final byte[] eight = new byte[8];

        public void writeLong(long v) throws ConversionException {
            for (int i = 0; i < 8; i++) eight[i] = (byte) (v >>> (56 - 8 * i));
            write(eight, 0, 8);
        }

        public void finishRow(long end, byte terminator) {
            rowEnds.add(end);
            rowTerminators.add(terminator);
        }
    }
}

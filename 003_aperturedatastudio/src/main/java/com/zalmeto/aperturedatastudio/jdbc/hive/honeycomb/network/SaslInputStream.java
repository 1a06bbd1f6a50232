/*
 * Turns a stream of length-prefixed SASL frames into a plain byte stream for read(byte[], int,
 * int). Raw bytes collect in buffer between readPos and limit. Each frame is decoded by
 * saslCodec.unwrap2 into unwrapped, and callers then drain that array through unwrappedPos.
 * Failures are not thrown to the caller: they become SQLExceptions stored on the PacketReader with
 * setPendingException, and read returns -1.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.SaslQopWrapper;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.sql.SQLException;

import javax.security.sasl.SaslException;

import org.ietf.jgss.GSSException;

@SuppressWarnings({"java:S1192"})
public class SaslInputStream extends InputStream {

    // Source of the raw framed bytes; releaseStream hands it back after clearing all buffered
    // state.
    InputStream inputStream;

    private SaslQopWrapper saslCodec;

    int        maxFrameSize;
    // Unread raw bytes always lie in buffer[readPos, limit), with 0 <= readPos <= limit <=
    // buffer.length.
    byte[]     buffer;
    int        readPos;
    int        limit;
    // Holds the last decoded frame, or null before the first one; unwrappedPos marks how much of
    // it has already been returned.
    byte[]     unwrapped;
    int        unwrappedPos;
    // Receives pending exceptions and has its streamClosed, endOfData and rowComplete flags
    // changed while bytes are read.
    PacketReader connection;

    // bufferSize is only the starting capacity; fillBuffer replaces the array with a larger one
    // when a frame needs more room.
    public SaslInputStream(PacketReader conn,
                           InputStream  inputStream,
                           SaslQopWrapper  saslCodec,
                           int           bufferSize) {
        connection      = conn;
        this.inputStream = inputStream;
        this.saslCodec   = saslCodec;
        maxFrameSize    = saslCodec.getQop();
        buffer          = new byte[bufferSize];
        limit           = 0;
        readPos         = 0;
    }

    // Drops any raw or decoded bytes not yet returned; the buffer array itself is kept for reuse.
    public void resetState() {

        unwrapped    = null;
        unwrappedPos = 0;
        readPos      = 0;
        limit        = 0;
    }

    public InputStream releaseStream() {

        resetState();
        return this.inputStream;
    }

    @Override
    public int read() throws IOException{
        return 0;
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        // Decoded bytes already on hand are served first. For example, with len 100, 30 decoded
        // bytes left and no raw bytes buffered, the call returns 30 without reading the network.
        int copied = copyPendingOutput(bytes, off, len);
        int remaining  = len - copied;
        int available  = limit -readPos;

        // Do not unwrap the next frame while the current one still has bytes left
        if (0 < copied && (0 == available || 0 == remaining)) {
            // With len 100 and 30 decoded bytes left, but 50 raw bytes already buffered, the
            // method goes on to decode the next frame and adds up to 70 more bytes.
            return copied;
        }
        // The 4-byte length prefix must be fully buffered before it can be decoded.
        if (4 > available) {
            try {
                fillBuffer(4);
            } catch (SQLException e) {
                connection.setPendingException(e);
                return -1;
            }
        }
        // Frame length is a big-endian 4-byte prefix
        int frameLength = ((buffer[readPos  ]         << 24) |
                ((buffer[readPos+1] & 0xff) << 16) |
                ((buffer[readPos+2] & 0xff) <<  8) |
                (buffer[readPos+3] & 0xff));

        // The prefix bytes 0,0,1,0 give a frame length of 256. The prefix is consumed here before
        // validation, so after a bad length it is already gone.
        readPos += 4;

        // The first byte is not masked, so a first byte of 0x80 or above makes the length
        // negative.
        if (frameLength < 0) {
            connection.setPendingException(connection.connection.exceptions
                    .toSQLException(new ConversionException(1001, true)));
            return -1;
        }

        // After fillBuffer moves the pending bytes, the frame starts at the new readPos, which is
        // 0.
        if ((limit - readPos) <  frameLength) {
            try {
                fillBuffer(frameLength);
            } catch (SQLException e) {
                connection.setPendingException(e);
                return -1;
            }
        }

        try {
            // This replaces unwrapped. When len > 0, the earlier frame has always been fully
            // drained by this point, so no decoded bytes are lost.
            unwrapped = saslCodec.unwrap2(buffer, readPos, frameLength);
        } catch (GSSException|SaslException exp) {
            ConversionException sqle_ = new ConversionException(exp, 1072);
            connection.setPendingException(connection.connection.exceptions
                    .toSQLException(sqle_));
            return -1;
        }
        // readPos moves past the frame only after a successful unwrap; on failure it still points
        // at the frame's first byte.
        readPos       += frameLength;
        unwrappedPos   = 0;
        // Returns at most len bytes; whatever is left of a larger frame stays in unwrapped for the
        // next call.
        return copied + copyPendingOutput(bytes, off + copied, remaining);
    }

    // Copies min(left, len) bytes and returns 0 when unwrapped is null or drained. With 10 bytes
    // left and len 4, it copies 4 and moves unwrappedPos forward by 4.
    private int copyPendingOutput(byte[] bytes, int off, int len) {
        if (null != unwrapped) {
            int available = unwrapped.length - unwrappedPos;
            if (0 < available) {
                int count = (available < len) ? available : len;
                System.arraycopy(unwrapped, unwrappedPos, bytes, off, count);
                unwrappedPos += count;
                return count;
            }
        }
        return 0;
    }

    // Callers must pass a size of at least limit - readPos; fillBuffer meets this because it only
    // grows when needed exceeds buffer.length.
    private void growBuffer(int size) {
        byte[] replacement = new byte[size];
        int    residual = limit - readPos;
        System.arraycopy(buffer, readPos, replacement, 0, residual);
        buffer  = replacement;
        limit   = residual;
        readPos = 0;
    }


    // Makes sure at least needed unread bytes are buffered from readPos, moving the pending bytes
    // to index 0 first. For example, with needed 4 and 1 byte pending, it reads until 3 more bytes
    // arrive.
    private void fillBuffer(int needed) throws SQLException {
        int pending = limit - readPos;

        // With a buffer of 8, needed 20 and 2 bytes pending, a 20-byte array is made, the 2 bytes
        // move to the front, and 18 more are read.
        if (buffer.length < needed) {
            growBuffer(needed);
            needed -= pending;
        } else if (0 < pending) {
            System.arraycopy(buffer, readPos, buffer, 0, pending);
            limit   = pending;
            readPos = 0;
            needed -= pending;
        } else {
            limit   = 0;
            readPos = 0;
        }

        // Cleared before reading; it is set back to true only on the timeout path that does not
        // match the connection timeout.
        connection.rowComplete = false;

        while (needed > 0) {
            try {
                // Each read may fill all free space after limit, so it can return more than
                // needed; the surplus stays buffered for the next frame.
                int read = inputStream.read(buffer, limit, buffer.length - limit);
                // End of stream always fails. If streamClosed was set, it is first turned into
                // endOfData and then cleared.
                if (-1 == read) {
                    if (connection.streamClosed) {
                        connection.endOfData = true;
                        connection.streamClosed = false;
                    }
                    throw connection.connection.exceptions.toSQLException(new ConversionException(1001, true));
                }
                needed -= read;
                limit  += read;
            } catch ( InterruptedIOException e ) {
                // If getSocketTimeout fails, the value stays -1, so the comparison below matches
                // only when connectionTimeout is also -1.
                int socketTimeout = -1;
                try {
                    socketTimeout = connection.connection.getSocketTimeout();
                } catch (Exception e1) {
                    // ignored
                }
                // A socket timeout equal to the connection timeout is reported as 1069; any other
                // interruption is reported as 1029.
                if ( socketTimeout == connection.connection.connectionSettings.connection.connectionTimeout) {

                    throw connection.connection.exceptions.toSQLException(new
                            ConversionException(1069));
                }
                connection.rowComplete = true;
                throw connection.connection.exceptions.toSQLException(new ConversionException(1029));
            }catch (IOException e) {
                if (connection.streamClosed) {
                    connection.endOfData = true;
                    connection.streamClosed = false;
                }
                // A null message skips the text check and falls through to error 1001. Only
                // messages containing "recv failed" or "Connection reset" carry their text into
                // error 1032.
                if ((e.getMessage() != null) &&
                        ((e.getMessage().indexOf("recv failed") != -1) ||
                        (e.getMessage().indexOf ("Connection reset") != -1 ))) {
                    throw connection.connection.exceptions.toSQLException(new ConversionException(1032,
                            e.getMessage(), true
                    ));
                }
                throw connection.connection.exceptions.toSQLException(new ConversionException(
                        1001,
                        true));
            }
        }
    }

}

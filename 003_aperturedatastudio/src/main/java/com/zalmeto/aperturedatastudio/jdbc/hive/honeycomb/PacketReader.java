/*
 * Buffers bytes from a transport and decodes big-endian integers, doubles, byte runs and decoded
 * strings out of them, calling the subclass's readRaw through fillBuffer whenever fewer bytes are
 * buffered than a read needs. currentOffset marks the next unread byte and bytesInReadBuffer the
 * end of valid data; reads advance currentOffset, and fillBuffer keeps leftovers before appending.
 * Apart from readPacketLength, the reads first call unwrapIfNeeded. On a framed transport without
 * SASL wrapping, that method counts down dataLength, the bytes left in the current frame, and cuts
 * the next 4-byte frame header out of the buffer when a read crosses into it. readPacketLength
 * starts a frame's count, and skipValue walks nested tagged values without decoding them.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.BaseTransport;
import com.zalmeto.aperturedatastudio.jdbc.hive.snoop.HexFormatter;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;

import java.sql.SQLException;

public abstract class PacketReader {
    public static String footprint = "$Revision$";

    /**
     * Floor for the read buffer size; the constructor never allocates less than this.
     */
    protected static final int DEFAULT_BUFFER_SIZE = 4096;
    public BaseTransport connection;
    public byte[] readBuffer;
    /**
     * Index of the next unread byte; bytes from here up to bytesInReadBuffer are buffered but not
     * yet consumed.
     */
    public int currentOffset;
    /**
     * Bytes still left in the current frame, set by readPacketLength and counted down, and renewed
     * at frame boundaries, by unwrapIfNeeded.
     */
    public int dataLength;
    public int bytesInReadBuffer;
    /**
     * Reusable decode target for strings at least as long as readBuffer, kept between calls and
     * grown in 1024-char steps.
     */
    private char[] charBuffer;
    /**
     * Only read by debugDump, to label the dump.
     */
    public int bufferType;
    public static final int BUFFER_TYPE_SOCKET = 0;
    public static final int BUFFER_TYPE_PAGED_TEMP = 1;
    public boolean endOfData;
    public boolean streamClosed;
    protected boolean securityEnabled;
    public boolean rowComplete;
    protected SQLException pendingException;

    public PacketReader(BaseTransport connection, int initialBufferSize) {
        // Takes the larger of the two sizes: a request of 1000 yields 4096 bytes, a request of
        // 8192 yields 8192.
        readBuffer = new byte[(DEFAULT_BUFFER_SIZE > initialBufferSize) ? DEFAULT_BUFFER_SIZE : initialBufferSize];
        this.connection = connection;
    }

    /**
     * The wrapper argument is not kept. With SASL enabled, setting this flag makes unwrapIfNeeded
     * leave frame headers alone even under auth-only QOP.
     */
    public void enableSecurity(SaslQopWrapper sc) {
        securityEnabled = true;
    }

    public void disableSecurity() {
        securityEnabled = false;
    }

    /**
     * Makes requestedBytes unread bytes available by reading only the shortfall: with 3 bytes left
     * and 8 requested, it keeps the 3 and asks readRaw for 5. bytesInReadBuffer grows by whatever
     * count readRaw returns.
     */
    public void fillBuffer(int requestedBytes) throws SQLException {
        int existingBytes = bytesInReadBuffer - currentOffset;

        // add to the amount of data already in the buffer
        if (existingBytes > 0) {
            // move data to the start of the buffer for contiguous fill
            if (!connection.connectionSettings.preservesBufferLayout()) {
                // Compacting to index 0 leaves the tail free for the append. When
                // preservesBufferLayout is true the bytes stay in place, and the append starts at
                // bytesInReadBuffer. Callers re-read currentOffset after a fill either way.
                System.arraycopy(readBuffer, currentOffset, readBuffer, 0, existingBytes);
                bytesInReadBuffer = existingBytes;
                currentOffset = 0;
            }
            requestedBytes -= existingBytes;
        } else {
            // Nothing unread, so the whole buffer is reused from the start.
            bytesInReadBuffer = 0;
            currentOffset = 0;
        }

        // read the rest
        if (requestedBytes > 0) {
            bytesInReadBuffer += readRaw(readBuffer, bytesInReadBuffer, requestedBytes);
        }
    }


    /**
     * Subclasses supply the transport read; fillBuffer passes the first free index and the
     * shortfall, and adds the returned count to bytesInReadBuffer.
     */
    public abstract int readRaw(byte[] buf, int destOffset, int bufferBytes) throws SQLException;


    /**
     * Reads the 4-byte big-endian frame length and makes it the current dataLength. It does not go
     * through unwrapIfNeeded, so these 4 bytes are not charged to any frame.
     */
    public int readPacketLength() throws SQLException {
        if ((bytesInReadBuffer - currentOffset) < 4) {
            fillBuffer(4);
        }
        // Bytes 00 00 01 02 give 258. A first byte of 0x80 or above makes the value negative,
        // which checkLength rejects. The top byte needs no 0xff mask because the shift by 24
        // pushes its sign-extension bits out.
        dataLength = checkLength((readBuffer[currentOffset] << 24) | ((readBuffer[currentOffset + 1] & 0xff) << 16) | ((readBuffer[currentOffset + 2] & 0xff) << 8) | (readBuffer[currentOffset + 3] & 0xff));
        currentOffset += 4;
        return dataLength;
    }

    /**
     * Shared guard for lengths taken from the stream; 0 passes, and any negative value raises
     * SQLException.
     */
    private static int checkLength(int length) throws SQLException {
        if (length < 0) {
            throw new SQLException("Invalid length in server response: " + length);
        }
        return length;
    }

    public byte readByte() throws SQLException {
        // Charges the byte to the current frame before reading, so a crossing frame header is
        // removed from the buffer before the byte is taken.
        unwrapIfNeeded(dataLength, 1);
        if ((bytesInReadBuffer - currentOffset) < 1) {
            fillBuffer(1);
        }
        byte result = readBuffer[currentOffset];
        currentOffset += 1;
        return result;
    }

    public short readShort() throws SQLException {
        unwrapIfNeeded(dataLength, 2);
        int offset = currentOffset;
        byte[] lBuffer = readBuffer;
        if ((bytesInReadBuffer - currentOffset) < 2) {
            fillBuffer(2);
            // fillBuffer may move unread bytes to index 0, so the start position is taken again
            // after it. lBuffer still refers to the same array because fillBuffer only shifts
            // within it.
            offset = currentOffset;
        }
        currentOffset += 2;
        // Big-endian: bytes 0x12 0x34 give 0x1234. The cast keeps the low 16 bits, so 0xFF 0xFE
        // gives -2.
        return (short) ((lBuffer[offset] << 8) | (lBuffer[offset + 1] & 0xff));
    }

    public int readInt() throws SQLException {
        unwrapIfNeeded(dataLength, 4);
        int offset = currentOffset;
        byte[] lBuffer = readBuffer;
        if ((bytesInReadBuffer - currentOffset) < 4) {
            fillBuffer(4);
            offset = currentOffset;
        }
        currentOffset += 4;
        return ((lBuffer[offset] << 24) | ((lBuffer[offset + 1] & 0xff) << 16) | ((lBuffer[offset + 2] & 0xff) << 8) | (lBuffer[offset + 3] & 0xff));
    }

    public long readLong() throws SQLException {
        unwrapIfNeeded(dataLength, 8);
        int offset = currentOffset;
        byte[] lBuffer = readBuffer;
        if ((bytesInReadBuffer - currentOffset) < 8) {
            fillBuffer(8);
            offset = currentOffset;
        }
        currentOffset += 8;
        return (((long) lBuffer[offset] << 56) | ((long) (lBuffer[offset + 1] & 0xff) << 48)
                | ((long) (lBuffer[offset + 2] & 0xff) << 40) | ((long) (lBuffer[offset + 3] & 0xff) << 32)
                | ((long) (lBuffer[offset + 4] & 0xff) << 24) | ((long) (lBuffer[offset + 5] & 0xff) << 16)
                | ((long) (lBuffer[offset + 6] & 0xff) << 8) | (long) (lBuffer[offset + 7] & 0xff));
    }

    /**
     * Compares the next bytesToMatch bytes with the start of compareBuffer and consumes them only
     * when all match; on a mismatch currentOffset stays put. compareBuffer must hold at least
     * bytesToMatch bytes.
     */
    public boolean matchBytes(byte[] compareBuffer, int bytesToMatch) throws SQLException {
        unwrapIfNeeded(dataLength, bytesToMatch);
        byte[] lBuffer = readBuffer;
        int offset = currentOffset;
        if ((bytesInReadBuffer - currentOffset) < bytesToMatch) {
            fillBuffer(bytesToMatch);
            offset = currentOffset;
        }
        for (int i = 0; i < bytesToMatch; i++) {
            if (compareBuffer[i] != lBuffer[offset + i]) {
                return false;
            }
        }
        currentOffset += bytesToMatch;
        return true;
    }

    /**
     * Reads a 4-byte big-endian byte count, then decodes that many bytes as a string; readString
     * rejects a negative count.
     */
    public String readLengthPrefixedString() throws SQLException {
        int stringLength;
        // read the length
        unwrapIfNeeded(dataLength, 4);
        int offset = currentOffset;
        byte[] lBuffer = readBuffer;
        if ((bytesInReadBuffer - currentOffset) < 4) {
            fillBuffer(4);
            offset = currentOffset;
        }
        stringLength = ((lBuffer[offset] << 24) | ((lBuffer[offset + 1] & 0xff) << 16) | ((lBuffer[offset + 2] & 0xff) << 8) | (lBuffer[offset + 3] & 0xff));
        currentOffset += 4;
        return readString(stringLength);
    }

    /**
     * Decodes stringLength bytes by one of three paths. If all the bytes are already buffered, it
     * decodes straight from the buffer. If the rest fits in one refill, it decodes in two steps.
     * Strings at least as long as readBuffer are decoded chunk by chunk into charBuffer. Decoder
     * failures surface as the SQLException built by connection.exceptions.
     */
    public String readString(int stringLength) throws SQLException {
        checkLength(stringLength);
        String result;
        int bufferSpaceRemaining = bytesInReadBuffer - currentOffset;
        try {
            if (stringLength <= bufferSpaceRemaining) {
                unwrapIfNeeded(dataLength, stringLength);
                result = connection.configProvider.decodeString(readBuffer, currentOffset, stringLength);
                currentOffset += stringLength;
            } else if (stringLength < readBuffer.length) {
                connection.logger.reset();
                unwrapIfNeeded(dataLength, bufferSpaceRemaining);
                char[] extS = new char[stringLength];
                // decode what is there first
                int decodedLength = connection.logger.decode(readBuffer, currentOffset, bufferSpaceRemaining, extS, 0, stringLength, false);
                stringLength -= bufferSpaceRemaining;
                currentOffset += bufferSpaceRemaining;
                // get the remaining bytes
                fillBuffer(stringLength);
                unwrapIfNeeded(dataLength, stringLength);
                // finish the decode and add it to the end of the first part we got earlier
                decodedLength += connection.logger.decode(readBuffer, currentOffset, stringLength, extS, decodedLength, stringLength, true);
                result = new String(extS, 0, decodedLength);
                currentOffset += stringLength;
            } else {
                if ((null == charBuffer) || (charBuffer.length < stringLength)) {
                    // Rounds up past the next 1024 boundary: a 5000-byte string gives (5000 +
                    // 1024) & 0x7ffffc00 = 5120 chars.
                    charBuffer = new char[(stringLength + 0x400) & 0x7ffffc00];
                }
                int bytesToDecode = stringLength;
                int decodedLength = 0;
                connection.logger.reset();
                // Each pass decodes everything buffered and refills at most one buffer's worth,
                // until the remainder fits. Only the final decode call passes true.
                while (bytesToDecode > 0) {
                    // copy over the bytes from the current buffer, and read
                    // some more data
                    bufferSpaceRemaining = bytesInReadBuffer - currentOffset;
                    if (bytesToDecode > bufferSpaceRemaining) {
                        unwrapIfNeeded(dataLength, bufferSpaceRemaining);
                        decodedLength += connection.logger.decode(readBuffer, currentOffset, bufferSpaceRemaining, charBuffer,
                                decodedLength, bufferSpaceRemaining, false);
                        bytesToDecode -= bufferSpaceRemaining;
                        currentOffset += bufferSpaceRemaining;
                        // Any bytes still unread are kept, and the fill takes at most one full
                        // buffer.
                        fillBuffer((bytesToDecode < readBuffer.length) ? bytesToDecode : readBuffer.length);
                    } else {
                        // decode what is in the buffer now and we are
                        // done
                        unwrapIfNeeded(dataLength, bytesToDecode);
                        decodedLength += connection.logger.decode(readBuffer, currentOffset, bytesToDecode, charBuffer,
                                decodedLength, bytesToDecode, true);
                        currentOffset += bytesToDecode;
                        bytesToDecode = 0;
                    }
                }
                result = new String(charBuffer, 0, decodedLength);
            }
        } catch (ConversionException conversionException) {
            throw connection.exceptions.createException(conversionException);
        }
        return result;
    }

    /**
     * Copies bytesToRead bytes into userBuffer from offset and returns the count asked for. A
     * negative count, or a range past the end of userBuffer, raises SQLException before anything
     * is consumed.
     */
    public int readBytes(byte[] userBuffer, int offset, int bytesToRead) throws SQLException {
        checkLength(bytesToRead);
        if (offset < 0 || offset > userBuffer.length - bytesToRead) {
            throw new SQLException("Invalid length in server response: " + bytesToRead);
        }
        int bytesToReturn = bytesToRead;
        unwrapIfNeeded(dataLength, bytesToRead);
        int bufferSpaceRemaining;
        // Drains the buffer, then refills up to one buffer length per pass. Example: 10000 bytes,
        // a 4096-byte buffer, 96 buffered and full reads go as 96, then 4096, 4096 and a final
        // 1712.
        while ((bufferSpaceRemaining = (bytesInReadBuffer - currentOffset)) < bytesToRead) {
            System.arraycopy(readBuffer, currentOffset, userBuffer, offset, bufferSpaceRemaining);
            offset += bufferSpaceRemaining;
            bytesToRead -= bufferSpaceRemaining;
            currentOffset = bytesInReadBuffer;
            fillBuffer((bytesToRead > readBuffer.length) ? readBuffer.length : bytesToRead);
        }
        System.arraycopy(readBuffer, currentOffset, userBuffer, offset, bytesToRead);
        currentOffset += bytesToRead;
        return bytesToReturn;
    }


    public double readDouble() throws SQLException {
        unwrapIfNeeded(dataLength, 8);
        int offset = currentOffset;
        byte[] lBuffer = readBuffer;
        if ((bytesInReadBuffer - currentOffset) < 8) {
            fillBuffer(8);
            offset = currentOffset;
        }
        currentOffset += 8;
        return Double.longBitsToDouble(
                ((long) lBuffer[offset] << 56) | ((long) (lBuffer[offset + 1] & 0xff) << 48)
                        | ((long) (lBuffer[offset + 2] & 0xff) << 40) | ((long) (lBuffer[offset + 3] & 0xff) << 32)
                        | ((long) (lBuffer[offset + 4] & 0xff) << 24) | ((long) (lBuffer[offset + 5] & 0xff) << 16)
                        | ((long) (lBuffer[offset + 6] & 0xff) << 8) | (long) (lBuffer[offset + 7] & 0xff));
    }

    /**
     * Reads a 4-byte big-endian length, then that many bytes into userBuffer from index 0, and
     * returns the length. readBytes rejects a negative length or one larger than userBuffer.
     */
    public int readLengthPrefixedBytes(byte[] userBuffer) throws SQLException {
        unwrapIfNeeded(dataLength, 4);
        int offset = currentOffset;
        byte[] lBuffer = readBuffer;
        if ((bytesInReadBuffer - currentOffset) < 4) {
            fillBuffer(4);
            offset = currentOffset;
        }
        int length;
        length = ((lBuffer[offset] << 24) | ((lBuffer[offset + 1] & 0xff) << 16) | ((lBuffer[offset + 2] & 0xff) << 8) | (lBuffer[offset + 3] & 0xff));
        currentOffset += 4;
        return readBytes(userBuffer, 0, length);
    }


    /**
     * Discards skipLength bytes without copying them, refilling at most one buffer length at a
     * time. A skip of exactly the buffered count takes the loop path, which consumes those bytes
     * without a refill.
     */
    public void skipBytes(int skipLength) throws SQLException {
        if (skipLength < (bytesInReadBuffer - currentOffset)) {
            unwrapIfNeeded(dataLength, skipLength);
            currentOffset += skipLength;
        } else {
            int bytesRead = 0;
            int bytesRemaining = skipLength;

            while (bytesRemaining > 0) {
                int available = bytesInReadBuffer - currentOffset;

                if (bytesRemaining > available) {
                    bytesRemaining -= available;
                    bytesRead += available;
                    unwrapIfNeeded(dataLength, available);
                    currentOffset += available;
                    fillBuffer((bytesRemaining < readBuffer.length) ? bytesRemaining : readBuffer.length);
                } else {
                    bytesRead += bytesRemaining;
                    unwrapIfNeeded(dataLength, bytesRemaining);
                    currentOffset += bytesRemaining;
                    bytesRemaining = 0;
                }
            }
        }
    }

    // skips one serialized value; the tag selects how many bytes it occupies
    public boolean skipValue(boolean skipTag, int valueTag) throws SQLException {
        // Skips one value of type valueTag and returns false only for tag 0. With skipTag false,
        // it first skips the 2 bytes before the value. Tags 2 and 3 take 1 byte, 6 takes 2, 8
        // takes 4, and 4, 9 and 10 take 8. Tag 11 is a 4-byte length plus that many bytes. Tag 12
        // is a run of tagged values ending at a 0 tag. Tag 13 is a key tag, a value tag and a pair
        // count, and 15 an element tag and count. Any other tag skips nothing and returns true.
        int len;
        int count;
        byte keyType, valueType;
        int available = bytesInReadBuffer - currentOffset;

        if (!skipTag) {
            // When exactly two bytes remain and the tag is 0, returns false without consuming
            // them.
            if (available == 2 && 0 == valueTag) {
                return false;
            }
            unwrapIfNeeded(dataLength, 2);
            if (available < 2) {
                fillBuffer(2);
            }
            currentOffset += 2;
            // Recomputed because the 2-byte skip, and any fill, moved currentOffset.
            available = bytesInReadBuffer - currentOffset;
        }

        switch (valueTag) {
            case 0:
                return false;

            case 4:
            case 9:
            case 10:
                unwrapIfNeeded(dataLength, 8);
                if (available < 8) {
                    fillBuffer(8);
                }
                currentOffset += 8;
                break;

            case 2:
            case 3:
                unwrapIfNeeded(dataLength, 1);
                if (available < 1) {
                    fillBuffer(1);
                }
                currentOffset += 1;
                break;


            case 6:
                unwrapIfNeeded(dataLength, 2);
                if (available < 2) {
                    fillBuffer(2);
                }
                currentOffset += 2;
                break;


            case 8:
                unwrapIfNeeded(dataLength, 4);
                if (available < 4) {
                    fillBuffer(4);
                }
                currentOffset += 4;
                break;


            case 11:

                if (available < 4) {
                    fillBuffer(4);
                }
                // The length is read before unwrapIfNeeded charges its 4 bytes; a negative length
                // is rejected.
                len = checkLength(((readBuffer[currentOffset] << 24) | ((readBuffer[currentOffset + 1] & 0xff) << 16) |
                        ((readBuffer[currentOffset + 2] & 0xff) << 8) | (readBuffer[currentOffset + 3] & 0xff)));

                unwrapIfNeeded(dataLength, 4);
                currentOffset += 4;

                // Consumes whatever is buffered and refills at most one buffer per pass, until the
                // rest of len is buffered.
                for (int bytesRead = bytesInReadBuffer - currentOffset; bytesRead < len; bytesRead = bytesInReadBuffer - currentOffset) {
                    unwrapIfNeeded(dataLength, bytesRead);
                    currentOffset += bytesRead;
                    len -= bytesRead;
                    fillBuffer((readBuffer.length < len) ? readBuffer.length : len);
                }

                unwrapIfNeeded(dataLength, len);
                currentOffset += len;
                break;

            case 12:
                byte type;
                while (true) {
                    // Each element is a 1-byte tag, then, through skipValue(false, ...), 2 skipped
                    // bytes and the value. A 0 tag ends the run without skipping anything after
                    // it.
                    type = readByte();
                    if (0 == type) {
                        break;
                    }
                    if (!skipValue(false, type)) {
                        break;
                    }
                }
                break;

            // Keys and values are skipped with skipTag true, so no 2-byte prefix is expected
            // before each one; a negative count is rejected.
            case 13:
                keyType = readByte();
                valueType = readByte();
                count = checkLength(readInt());
                for (int i = 0; i < count; i++) {
                    skipValue(true, keyType);
                    skipValue(true, valueType);
                }
                break;


            case 15:
                unwrapIfNeeded(dataLength, 5);
                if (available < 5) {
                    fillBuffer(5);
                }

                // The element tag and the 4-byte count are read straight from the buffer, 1 + 4 =
                // 5 bytes. A count of 3 then skips three elements of that tag.
                valueType = readBuffer[currentOffset];
                len = checkLength((readBuffer[currentOffset + 1] << 24) | ((readBuffer[currentOffset + 2] & 0xff) << 16) |
                        ((readBuffer[currentOffset + 3] & 0xff) << 8) | (readBuffer[currentOffset + 4] & 0xff));
                currentOffset += 5;

                count = len;
                while (0 < count--) {
                    skipValue(true, valueType);
                }
                break;
        }

        return true;
    }

    /**
     * Drops all buffered bytes; dataLength and the flags are left as they are.
     */
    public void reset() {
        bytesInReadBuffer = 0;
        currentOffset = 0;
    }

    public void setPendingException(SQLException exception) {
        pendingException = exception;
    }

    public void setRowComplete(boolean done) {
        rowComplete = done;
    }

    /**
     * Keeps dataLength in step with frames on a framed transport when SASL does not wrap the data
     * (SASL off, or auth-only QOP before enableSecurity). Callers pass dataLength and the number
     * of bytes about to be consumed, and that number is subtracted. When it exceeds what the frame
     * has left, the next 4-byte header is read and cut out of the buffer, so the payload reads as
     * one run.
     */
    public void unwrapIfNeeded(int length, int bytes) throws SQLException {
        if ((!connection.connectionSettings.isSaslEnabled()
                || connection.connectionSettings.isAuthOnlyQop() && !securityEnabled)
                && connection.connectionSettings.isFramedTransport()) {
            // Example: with 2 bytes left in the frame and a readInt, it fills 2 + 2 + 4 = 8 bytes
            // and reads the header that follows the 2 bytes, say 100. It then shifts the rest of
            // the buffer 4 bytes left over the header and ends with dataLength 100 - 2 = 98.
            if (bytes > length) {
                int lengthLeft = this.dataLength;
                int bytesToRead = bytes - lengthLeft;
                fillBuffer(lengthLeft + bytesToRead + 4);
                int offset = currentOffset + lengthLeft;
                // the frame header after the current frame holds the next frame's length
                this.dataLength = checkLength((readBuffer[offset] << 24) | ((readBuffer[offset + 1] & 0xff) << 16)
                        | ((readBuffer[offset + 2] & 0xff) << 8) | (readBuffer[offset + 3] & 0xff));
                // remove the frame header from the buffer
                System.arraycopy(readBuffer, offset + 4, readBuffer, offset, readBuffer.length - (offset + 4));
                // The shift removed 4 bytes, so the valid count shrinks by the same amount.
                bytesInReadBuffer -= 4;
                bytes -= lengthLeft;
            }
            this.dataLength -= bytes;
        }
    }

    /**
     * Builds a text report of the two offsets and a hex dump of up to bufferBytes buffered bytes.
     * The dump starts bufferOffset from currentOffset (negative looks back), is clamped to index 0
     * and to bytesInReadBuffer, and shows 8 bytes per line, each line prefixed by its buffer
     * index. Example: currentOffset 10, bufferOffset -4 and bufferBytes 8 dump indices 6 to 13
     * when that many are buffered.
     */
    public String debugDump(int bufferBytes, int bufferOffset) {
        StringBuffer result = new StringBuffer();
        result.append("Read Buffer Status - Buffer Type: "
                + ((bufferType == BUFFER_TYPE_SOCKET) ? "Socket" : "Paged Temp Buffer") + "\n");
        result.append("    currentOffset: " + currentOffset + "\n");
        result.append("    bytesInReadBuffer: " + bytesInReadBuffer + "\n");
        if (bufferBytes > 0) {
            int startOffset = currentOffset + bufferOffset;
            if (startOffset < 0) {
                startOffset = 0;
            }
            int bytesToDump = bytesInReadBuffer - startOffset;
            if (bufferBytes < bytesToDump) {
                bytesToDump = bufferBytes;
            }
            if (bytesToDump <= 0) {
                result.append("    Data requested not in buffer - bufferOffset: " + bufferOffset + " bufferBytes: "
                        + bufferBytes + "\n");
            } else {
                result.append("    Buffer Data: ");
                int columnCount = 0;
                for (int i = 0; i < bytesToDump; i++) {
                    if ((columnCount % 8) == 0) {
                        result.append("\n" + (startOffset + i) + ": ");
                    }
                    result.append(new String(HexFormatter.toHex(readBuffer[startOffset + i])) + " ");
                    columnCount++;
                }
            }
        }
        return result.toString();
    }
}

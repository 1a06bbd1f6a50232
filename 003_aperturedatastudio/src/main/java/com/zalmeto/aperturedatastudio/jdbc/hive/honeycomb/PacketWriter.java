/*
 * Assembles outgoing messages in writeBuffer as big-endian integers, tagged values and encoded
 * strings, and hands bytes to the subclass's sendRaw. Once enableSecurity has run, each chunk is
 * first wrapped through the SASL wrapper. reset starts a message by reserving 4 bytes and setting
 * frameStart to 4. While that holds, mid-message flushes grow the buffer instead of sending, so
 * endStruct can write the payload length into the reserved bytes and send the whole message at
 * once. reset must come first and endStruct last.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network.BaseTransport;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.StringCodec;

import java.sql.SQLException;

import javax.security.sasl.SaslException;

import org.ietf.jgss.GSSException;

public abstract class PacketWriter {
    public BaseTransport connection;
    protected byte[] writeBuffer;
    /**
     * Bytes written so far, which is also the next write position.
     */
    protected int writeOffset;
    /**
     * Capacity of writeBuffer, updated whenever ensureCapacity swaps in a larger array.
     */
    int bufferSize;
    public byte[] scratch;
    /**
     * Staging area for strings whose encoded form may not fit in writeBuffer; it starts at 2048
     * bytes and grows in 1024-byte steps.
     */
    byte[] encryptBuffer;
    /**
     * While true, writeSecure leaves out the first 4 bytes of what it sends, the slot reset
     * reserves; resetFirstPacket sets it back.
     */
    protected boolean firstPacket = true;
    protected boolean securityEnabled;
    /**
     * Largest plaintext chunk writeSecure hands to wrap2 at once.
     */
    protected int maxTokenSize;
    private int maxChunkSize;
    private SaslQopWrapper securityContext;

    public PacketWriter(BaseTransport connection, int writeBufferSize) {
        bufferSize = writeBufferSize;
        writeBuffer = new byte[bufferSize];
        encryptBuffer = new byte[2048];
        this.connection = connection;
    }

    public void resetFirstPacket() {
        firstPacket = true;
    }

    /** The session handle struct from OpenSession, sent back in every call. */
    public byte[] sessionHandle;
    /**
     * 4 while a message with a reserved length slot is being built, 0 after endStruct; flushes
     * check it to decide whether to send or grow.
     */
    private int frameStart;

    /** Starts a new message; writeIntValue reserves the 4-byte frame length where one is sent. */
    public void reset() throws SQLException {
        // writeOffset is zeroed first, so the placeholder lands at index 0 and frameStart ends up
        // 4.
        writeOffset = 0;
        resetFirstPacket();
        writeIntValue(0);
        frameStart = writeOffset;
    }

    /** Grows the buffer so that bytes more fit without a flush, keeping what is written. */
    public void ensureCapacity(int bytes) {
        // Grows to exactly writeOffset + bytes: with 4093 of 4096 used and 4 needed, the new array
        // is 4097 bytes.
        if (bufferSize - writeOffset < bytes) {
            byte[] grown = new byte[writeOffset + bytes];
            System.arraycopy(writeBuffer, 0, grown, 0, writeOffset);
            writeBuffer = grown;
            bufferSize = grown.length;
        }
    }

    /** After the call header: the message's sequence id. */
    public void startStruct() throws SQLException {
        writeConnectionInt();
    }

    /** Ends the message: fills in the frame length, if one was reserved, and sends it. */
    public void endStruct() throws SQLException {
        if (frameStart == 4) {
            // The payload length excludes the 4-byte slot: 4 + 20 payload bytes give 20, stored
            // big-endian in bytes 0 to 3.
            int length = writeOffset - 4;
            writeBuffer[0] = (byte) (length >> 24);
            writeBuffer[1] = (byte) (length >> 16);
            writeBuffer[2] = (byte) (length >> 8);
            writeBuffer[3] = (byte) length;
        }
        // flush passes endOfMessage true, so the whole buffer is sent although frameStart is still
        // 4; frameStart is cleared only afterwards.
        flush();
        frameStart = 0;
    }


    public void writeByte(byte theByte) throws SQLException {
        // When full, flushBuffer(false) either sends the buffer or, inside a framed message, grows
        // it; either way there is room afterwards.
        if ((bufferSize - writeOffset) < 1) {
            flushBuffer(false);
        }
        writeBuffer[writeOffset++] = theByte;
    }

    public void writeShort(short theShort) throws SQLException {
        if ((bufferSize - writeOffset) < 2) {
            flushBuffer(false);
        }
        writeBuffer[writeOffset] = (byte) (theShort >> 8);
        writeBuffer[writeOffset + 1] = (byte) theShort;
        writeOffset += 2;
    }

    public void writeInt(int theInt) throws SQLException {
        if ((bufferSize - writeOffset) < 4) {
            flushBuffer(false);
        }
        writeBuffer[writeOffset] = (byte) (theInt >> 24);
        writeBuffer[writeOffset + 1] = (byte) (theInt >> 16);
        writeBuffer[writeOffset + 2] = (byte) (theInt >> 8);
        writeBuffer[writeOffset + 3] = (byte) theInt;
        writeOffset += 4;
    }

    public void writeIntValue(int theInt) throws SQLException {
        writeInt(theInt);
    }

    /**
     * Writes connection.pendingCount, read at call time, as a 4-byte big-endian int.
     */
    public void writeConnectionInt() throws SQLException {
        writeInt(connection.pendingCount);
    }

    /**
     * Copies the first bytesToWrite bytes of the array. Runs longer than the whole buffer go
     * through sendBytes, which inside a framed message appends them to a grown buffer and
     * otherwise sends them straight after a flush.
     */
    public void writeBytes(int bytesToWrite, byte[] bytes) throws SQLException {
        // if we have data in the current buffer and there is not
        // enough room for the bytes to move, flush the buffer first
        if (0 < writeOffset && (bufferSize - writeOffset) < bytesToWrite) {
            flushBuffer(false);
        }
        // if the buffer is smaller than the number of bytes coming in,
        // just send it directly.
        if (bufferSize < bytesToWrite) {
            sendBytes(bytes, 0, bytesToWrite);
        } else {
            System.arraycopy(bytes, 0, writeBuffer, writeOffset, bytesToWrite);
            writeOffset += bytesToWrite;
        }
    }

    /**
     * Writes 7 bytes: the marker 8, the 2-byte type, then the 4-byte int, all big-endian. theType
     * 1 and theInt 5 give 08 00 01 00 00 00 05.
     */
    public void writeTypedInt(short theType, int theInt) throws SQLException {
        if ((bufferSize - writeOffset) < 7) {
            flushBuffer(false);
        }
        writeBuffer[writeOffset] = 8;
        writeBuffer[writeOffset + 1] = (byte) (theType >> 8);
        writeBuffer[writeOffset + 2] = (byte) theType;
        writeBuffer[writeOffset + 3] = (byte) (theInt >> 24);
        writeBuffer[writeOffset + 4] = (byte) (theInt >> 16);
        writeBuffer[writeOffset + 5] = (byte) (theInt >> 8);
        writeBuffer[writeOffset + 6] = (byte) theInt;
        writeOffset += 7;
    }

    /**
     * Writes 11 bytes: the marker 10, the 2-byte type and the 8-byte long, big-endian; bytes 7 and
     * 8 end up in order whatever the assignment order.
     */
    public void writeTypedLong(short theType, long theLong) throws SQLException {
        if ((bufferSize - writeOffset) < 11) {
            flushBuffer(false);
        }
        writeBuffer[writeOffset] = 10;
        writeBuffer[writeOffset + 1] = (byte) (theType >> 8);
        writeBuffer[writeOffset + 2] = (byte) theType;
        writeBuffer[writeOffset + 3] = (byte) (theLong >> 56);
        writeBuffer[writeOffset + 4] = (byte) (theLong >> 48);
        writeBuffer[writeOffset + 5] = (byte) (theLong >> 40);
        writeBuffer[writeOffset + 6] = (byte) (theLong >> 32);
        writeBuffer[writeOffset + 8] = (byte) (theLong >> 16);
        writeBuffer[writeOffset + 7] = (byte) (theLong >> 24);
        writeBuffer[writeOffset + 9] = (byte) (theLong >> 8);
        writeBuffer[writeOffset + 10] = (byte) theLong;
        writeOffset += 11;
    }

    /**
     * Writes the marker 11, the 2-byte type, a 4-byte byte count and the encoded string; the
     * 7-byte room check covers the marker, type and count together.
     */
    public void writeTypedString(short theType, String theString) throws SQLException {
        // The string's length times connection.bufferSize, plus the 4-byte count, is the size this
        // method plans for; it decides whether encoding goes straight into writeBuffer.
        int requiredBufferSize = theString.length() * connection.bufferSize + 4;

        if ((bufferSize - writeOffset) < 7) {
            flushBuffer(false);
        }

        try {
            writeBuffer[writeOffset] = 11;
            writeBuffer[writeOffset + 1] = (byte) (theType >> 8);
            writeBuffer[writeOffset + 2] = (byte) theType;
            writeOffset += 3;
            if ((bufferSize - writeOffset) < requiredBufferSize) {
                // Rounds up past the next 1024 boundary: 3000 becomes (3000 + 1024) & 0x7ffffc00 =
                // 3072 bytes.
                if (encryptBuffer.length < requiredBufferSize) {
                    encryptBuffer = new byte[(requiredBufferSize + 0x400) & 0x7ffffc00];
                }
                int byteLength = connection.configProvider.encodeChars(
                        StringCodec.getValue(theString), StringCodec.getOffset(theString),
                        theString.length(), encryptBuffer, 0);
                writeBuffer[writeOffset] = (byte) (byteLength >> 24);
                writeBuffer[writeOffset + 1] = (byte) (byteLength >> 16);
                writeBuffer[writeOffset + 2] = (byte) (byteLength >> 8);
                writeBuffer[writeOffset + 3] = (byte) byteLength;
                writeOffset += 4;
                int encryptOffset = 0;
                // Copies the encoded bytes in pieces that fill the buffer, flushing between
                // pieces. The loop ends as soon as the count reaches 0, so an empty string copies
                // and flushes nothing.
                while (true) {
                    int segmentLength = ((bufferSize - writeOffset) > byteLength)
                            ? byteLength
                            : (bufferSize - writeOffset);
                    System.arraycopy(encryptBuffer, encryptOffset, writeBuffer, writeOffset, segmentLength);
                    byteLength -= segmentLength;
                    encryptOffset += segmentLength;
                    writeOffset += segmentLength;
                    if (byteLength == 0) {
                        break;
                    }
                    flushBuffer(false);
                }
            } else {
                // Encodes directly after a 4-byte gap, then fills the gap with the returned byte
                // count.
                int byteLength = connection.configProvider.encodeChars(StringCodec.getValue(theString),
                        StringCodec.getOffset(theString),
                        theString.length(),
                        writeBuffer, writeOffset + 4);
                writeBuffer[writeOffset] = (byte) (byteLength >> 24);
                writeBuffer[writeOffset + 1] = (byte) (byteLength >> 16);
                writeBuffer[writeOffset + 2] = (byte) (byteLength >> 8);
                writeBuffer[writeOffset + 3] = (byte) byteLength;
                writeOffset += 4 + byteLength;
            }
        } catch (ConversionException conversionException) {
            throw connection.exceptions.createException(conversionException);
        }
    }

    /**
     * Keeps the wrapper and takes maxTokenSize from getRawSendSize; from now on flushes go through
     * writeSecure.
     */
    public void enableSecurity(SaslQopWrapper saslQopWrapper) {
        securityContext = saslQopWrapper;
        maxTokenSize = saslQopWrapper.getRawSendSize();
        maxChunkSize = saslQopWrapper.getQop();
        securityEnabled = true;
    }

    public void disableSecurity() {
        securityEnabled = false;
        securityContext = null;
    }

    public void flush() throws SQLException {
        flushBuffer(true);
    }

    /**
     * An empty buffer makes this a no-op. Otherwise the bytes go out through writeSecure or
     * sendRaw, and writeOffset returns to 0.
     */
    public void flushBuffer(boolean endOfMessage) throws SQLException {
        if (writeOffset == 0) {
            return;
        }
        // A framed message stays buffered whole until endStruct has filled in its length.
        if (!endOfMessage && frameStart == 4) {
            // Grows by a full buffer size: with 4093 of 4096 used, the array becomes 8189 bytes.
            ensureCapacity(bufferSize);
            return;
        }
        connection.state = 0;
        if (securityEnabled) {
            writeSecure(writeBuffer, 0, writeOffset, endOfMessage);
        } else {
            sendRaw(writeBuffer, 0, writeOffset, endOfMessage);
        }
        writeOffset = 0;
    }

    protected void sendBytes(byte[] bytes, int offset, int length) throws SQLException {
        // Inside a framed message the bytes join the grown buffer, so the length endStruct writes
        // counts them.
        if (frameStart == 4) {
            ensureCapacity(length);
            System.arraycopy(bytes, offset, writeBuffer, writeOffset, length);
            writeOffset += length;
            return;
        }
        // Buffered bytes go out first, which keeps the stream in order.
        if (0 != writeOffset) {
            flushBuffer(false);
        }

        if (length == 0) {
            return;
        }

        connection.state = 0;
        if (securityEnabled) {
            writeSecure(bytes, offset, length, false);
        } else {
            sendRaw(bytes, offset, length, false);
        }
        writeOffset = 0;
    }

    byte[] lengthBuffer = new byte[4];


    /**
     * Splits the bytes into chunks of at most maxTokenSize and wraps each with wrap2. Each chunk
     * is sent as a 4-byte big-endian wrapped length, then the wrapped bytes. Example: 10000 bytes
     * with maxTokenSize 4096 become chunks of 4096, 4096 and 1808.
     */
    public void writeSecure(byte[] source, int offset, int bytesToSend, boolean endOfMessage) throws SQLException {
        int bytesSent;
        int tokenBytesToSend;
        // Only the first send after resetFirstPacket leaves out the 4-byte length slot that reset
        // reserved.
        if (firstPacket) {
            offset += 4;
            bytesSent = bytesToSend - 4;
            firstPacket = false;
        } else {
            bytesSent = bytesToSend;
        }

        while (bytesSent > 0) {
            tokenBytesToSend = (bytesSent <= maxTokenSize) ? bytesSent : maxTokenSize;
            byte[] wrappedData;
            try {
                wrappedData = securityContext.wrap2(source, offset, tokenBytesToSend);
            } catch (GSSException | SaslException securityException) {
                // Wrapping failures become the SQLException built by connection.exceptions.
                throw connection.exceptions.createException(new ConversionException(securityException, 1072));
            }
            lengthBuffer[0] = (byte) (wrappedData.length >> 24);
            lengthBuffer[1] = (byte) (wrappedData.length >> 16);
            lengthBuffer[2] = (byte) (wrappedData.length >> 8);
            lengthBuffer[3] = (byte) wrappedData.length;
            sendRaw(lengthBuffer, 0, 4, false);
            sendRaw(wrappedData, 0, wrappedData.length, endOfMessage);
            offset += tokenBytesToSend;
            bytesSent -= tokenBytesToSend;
        }
    }

    /**
     * Subclasses write length bytes of byteArray, starting at offset, to the transport;
     * endOfMessage is true only for sends started by flush.
     */
    public abstract void sendRaw(byte[] byteArray, int offset, int length, boolean endOfMessage) throws SQLException;
}

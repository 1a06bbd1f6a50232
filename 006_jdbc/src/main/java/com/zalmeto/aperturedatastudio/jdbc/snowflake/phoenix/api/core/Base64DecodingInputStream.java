package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Base64Codec;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes Base64 text from the wrapped stream as it is read. Both the standard and the URL-safe
 * alphabets are accepted; every other byte, including whitespace and line breaks, is skipped.
 */
public class Base64DecodingInputStream extends FilterInputStream {
    private byte[] _input;
    private int _offset;
    private byte[] decodedBuffer;
    private boolean endOfInput;
    private int encodedCount;

    /**
     * Constructs a new <code>Base64DecodingInputStream</code> wrapping the specified input stream. Characters outside
     * the Base64 alphabet are skipped.
     * @param in - the input stream
     */
    public Base64DecodingInputStream(InputStream in) {
        // readBase64Char pulls one byte at a time, so an unbuffered stream is wrapped to avoid one
        // underlying read call per character.
        super(in instanceof BufferedInputStream ? in : new BufferedInputStream(in));
        this._input = new byte[8192];
        this.encodedCount = 0;
        // room for the decoded form of 8192 encoded characters
        this.decodedBuffer = new byte[6144];
        // Starting at the end marks the buffer as drained, so the first read triggers a fill.
        this._offset = this.decodedBuffer.length;
    }

    /**
     * Loads more data from the input stream and decodes the content to the decoded buffer.
     * @return true if additional data was obtained, or false if no more content is available
     * @throws IOException - input stream read failure
     */
    private boolean fillDecodedBuffer() throws IOException {
        // Once the source has ended, no further fill is attempted.
        if (this.endOfInput) {
            return false;
        }
        int bytFill = encodedCount;
        for (bytFill = encodedCount; bytFill < this._input.length; bytFill += 1) {
            int binChar = readBase64Char();
            // At end of input the last partial group is completed: a lone character carries fewer
            // than 8 bits and is dropped, two get "==" and three get "=". There is always room
            // because the count was below 8192 when the loop stopped.
            if (binChar == -1) {
                switch (this.encodedCount % 4) {
                    case 0 :
                        break;
                    case 1 :
                        --this.encodedCount;
                        break;
                    case 2 :
                        this._input[(this.encodedCount++)] = 61;
                        this._input[(this.encodedCount++)] = 61;
                        break;
                    case 3 :
                        this._input[(this.encodedCount++)] = 61;
                }
                break;
            }
            this._input[(this.encodedCount++)] = ((byte)binChar);
        }
        // Only whole groups of four are decoded: 8192 characters give 6144 bytes, the initial size
        // of decodedBuffer.
        this.decodedBuffer = Base64Codec.decode(this._input, 0, this.encodedCount - this.encodedCount % 4, this.decodedBuffer);
        if (this.encodedCount % 4 > 0) {
            // Characters beyond the last whole group move to the front of _input for the next
            // fill.
            System.arraycopy(this._input, this.encodedCount - this.encodedCount % 4, this._input, 0, this.encodedCount % 4);
            this.encodedCount %= 4;
        }
        else {
            this.encodedCount = 0;
        }
        this._offset = 0;
        // An empty result means nothing was decoded, which read reports as end of stream.
        return this.decodedBuffer.length > 0;
    }

    /**
     * Returns the next character from the in which is one of the modified Base64 alphabet.
     * @return the next base-64 character or -1 if the end of the input was reached.
     * @throws IOException - input stream read failure
     */
    private int readBase64Char() throws IOException {
        // Maps '-' to '+' and '_' to '/' so URL-safe input decodes like standard Base64. Returns
        // -1 only at the end of the wrapped stream, and sets endOfInput so later fills stop.
        for (;;) {
            int binChar = this.in.read();
            switch (binChar) {
                case -1 :
                    this.endOfInput = true;
                    return -1;
                case 45 :
                case 43 :
                    return 43;
                case 95 :
                case 47 :
                    return 47;
                case 61 :
                    return 61;
            }
            if (binChar >= 65 && binChar <= 90) {
                return binChar;
            }
            if (binChar >= 97 && binChar <= 122) {
                return binChar;
            }
            if (binChar >= 48 && binChar <= 57) {
                return binChar;
            }
        }
    }

    /**
     * Returns the next binary byte from this stream.
     * @return the next byte from the stream, or -1 if the end of the stream has been reached
     * @throws IOException - if an I/O error occurs while reading from the stream
     */
    public int read() throws IOException {
        if ((this._offset == this.decodedBuffer.length) && (!fillDecodedBuffer())) {
            return -1;
        }
        // Masked to 0..255 so a decoded byte is never confused with the -1 end marker.
        return this.decodedBuffer[(this._offset++)] & 0xff;
    }

    /**
     * Reads a decoded block of content from the input stream into a buffer.
     * @param b - the buffer to be filled
     * @return the number of bytes read from the input stream or -1 indicating that the end of the stream was reached
     * @throws IOException -if there is an I/O error reading from the input stream
     */
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads a specified number of decoded bytes from the input stream, placing them into a byte array, starting at a
     * specified offset location.
     * @param b - the destination buffer
     * @param off - the first byte offset into the buffer
     * @param len - the number bytes to be read from the input stream
     * @return the number of bytes read from the input stream or -1 indicating that the end of the stream was reached
     * @throws IOException - if there is an I/O error reading from the input stream
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // Returns -1 only when no byte was copied; a short count means the stream ended during the
        // request. A len of 0 returns 0.
        int remainingBytes = len;
        int currentOffset = off;
        while (remainingBytes > 0) {
            if ((this._offset == this.decodedBuffer.length) && (!fillDecodedBuffer())) {
                if (len == remainingBytes) {
                    return -1;
                }
                return len - remainingBytes;
            }
            b[(currentOffset++)] = this.decodedBuffer[(this._offset++)];
            --remainingBytes;
        }
        return len - remainingBytes;
    }

    /**
     * Skips the specified number of binary bytes of binary data in the input stream.
     * @param n - the number of bytes to be skipped
     * @return the actual number of bytes skipped, which could be less than the number specified if the end of the stream was
     *         reached
     * @throws IOException - if an I/O error occurs
     */
    public long skip(long n) throws IOException {
        // Skips by decoding and discarding one byte at a time; an n of zero or less skips nothing.
        int bytesSkipped = 0;
        while (n-- > 0L) {
            if (read() == -1) {
                break;
            }
            ++bytesSkipped;
        }
        return bytesSkipped;
    }

    /**
     * Returns the number of bytes available to read from this byte stream that have already been decoded.
     * @return Note that this only reflects the number of bytes that have already been decoded, and not the number of bytes
     *         available from the underlying input stream.
     */
    public int available() throws IOException {
        // Counts only bytes already decoded, so 0 does not mean the stream has ended.
        return this.decodedBuffer.length - this._offset;
    }

    /**
     * Closes this input stream and releases any system resources associated with it.
     * @throws IOException - if an I/O error occurs
     */
    public void close() throws IOException {
        this.in.close();
    }

    /**
     * mark is ignored and reset always fails, consistent with markSupported returning false.
     */
    public synchronized void mark(int readlimit) {
    }

    public synchronized void reset() throws IOException {
        throw new IOException("Base64InputStream.reset() not supported");
    }

    public boolean markSupported() {
        return false;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.hive.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Streaming decoder of the wire encoding: a value may arrive in several pieces, and a character
 * split between two pieces is completed by the next call. reset() starts a new value; the last
 * piece is passed with endOfInput.
 */
public class StreamingDecoder {
    private final CharsetDecoder decoder;
    private byte[] pending = new byte[0];

    public StreamingDecoder(Charset charset) {
        decoder = charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
    }

    public void reset() {
        decoder.reset();
        pending = new byte[0];
    }

    /** Decodes src[srcOffset..+srcLength) into dest from destOffset (at most destLength chars); returns the chars written. */
    public int decode(byte[] src, int srcOffset, int srcLength, char[] dest, int destOffset, int destLength,
            boolean endOfInput) throws ConversionException {
        ByteBuffer in;
        if (src == null) {
            // no bytes: only what is pending is decoded (an empty or null value)
            src = new byte[0];
            srcOffset = srcLength = 0;
        }
        if (pending.length == 0) {
            in = ByteBuffer.wrap(src, srcOffset, srcLength);
        } else {
            in = ByteBuffer.allocate(pending.length + srcLength);
            in.put(pending).put(src, srcOffset, srcLength).flip();
        }
        CharBuffer out = CharBuffer.wrap(dest, destOffset, Math.min(destLength, dest.length - destOffset));
        if (decoder.decode(in, out, endOfInput).isOverflow() || (endOfInput && decoder.flush(out).isOverflow())) {
            throw new ConversionException(1018, "decoded text exceeds the buffer");
        }
        pending = new byte[in.remaining()];
        in.get(pending);
        if (endOfInput) reset();
        return out.position() - destOffset;
    }
}

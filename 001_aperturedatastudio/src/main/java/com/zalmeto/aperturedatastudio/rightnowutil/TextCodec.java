package com.zalmeto.aperturedatastudio.rightnowutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Encodes text to UTF-8 bytes in a caller's buffer and decodes it again.
 */
public class TextCodec {

    /** The most bytes one character takes, so text.length() * bytesPerChar() bytes always fit. */
    public int bytesPerChar() {
        return 3;
    }

    /** Writes the text's bytes at offset and returns how many were written. */
    public int encode(String text, byte[] dst, int offset) throws CodecException {
        CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        ByteBuffer out = ByteBuffer.wrap(dst, offset, dst.length - offset);
        CoderResult result = encoder.encode(CharBuffer.wrap(text), out, true);
        if (result.isError() || result.isOverflow())
            throw new CodecException("Cannot encode text as UTF-8", null);
        encoder.flush(out);
        return out.position() - offset;
    }

    public String decode(byte[] data, int offset, int length) throws CodecException {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data, offset, length)).toString();
        } catch (CharacterCodingException e) {
            throw new CodecException("Invalid UTF-8 data", e);
        }
    }
}

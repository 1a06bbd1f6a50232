package com.zalmeto.aperturedatastudio.jdbc.hive.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** The Thrift wire encoding, UTF-8: at most 3 bytes per char (a surrogate pair takes 4 for 2). */
public class DefaultDriverConfig extends DriverConfig {

    @Override
    public StreamingDecoder getLogger() {
        return new StreamingDecoder(StandardCharsets.UTF_8);
    }

    @Override
    public int getBufferSize() {
        return 3;
    }

    @Override
    public int encodeChars(char[] chars, int offset, int count, byte[] dest, int destOffset) throws ConversionException {
        CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer out = ByteBuffer.wrap(dest, destOffset, dest.length - destOffset);
        try {
            if (encoder.encode(CharBuffer.wrap(chars, offset, count), out, true).isOverflow()
                    || encoder.flush(out).isOverflow()) {
                throw new ConversionException(1018, "encoded text exceeds the buffer");
            }
        } catch (IllegalStateException e) {
            throw new ConversionException(e, 1018, e.getMessage());
        }
        return out.position() - destOffset;
    }

    @Override
    public String decodeString(byte[] bytes, int offset, int length) throws ConversionException {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                    .onUnmappableCharacter(CodingErrorAction.REPLACE)
                    .decode(ByteBuffer.wrap(bytes, offset, length)).toString();
        } catch (CharacterCodingException e) {
            throw new ConversionException(e, 1018, e.getMessage());
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Strict UTF-8 decoding, as BSON strings are UTF-8: malformed bytes fail with a LoadException.
 * One decoder and char buffer are reused, so an instance serves one connection at a time.
 */
public class Utf8StringDecoder implements Transliterator
{
    private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
    private CharBuffer chars = CharBuffer.allocate(256);

    @Override
    public synchronized String decode(byte[] bytes, int offset, int len) throws LoadException
    {
        if (chars.capacity() < len) chars = CharBuffer.allocate(len);
        chars.clear();
        decoder.reset();
        try {
            java.nio.charset.CoderResult r = decoder.decode(ByteBuffer.wrap(bytes, offset, len), chars, true);
            if (r.isError()) r.throwException();
            decoder.flush(chars);
        } catch (CharacterCodingException e) {
            throw new LoadException(1012, "Invalid UTF-8 data: " + e.getMessage());
        }
        chars.flip();
        return chars.toString();
    }

    @Override
    public String decodeString(byte[] bytes, int offset, int len) throws LoadException
    {
        return decode(bytes, offset, len);
    }
}

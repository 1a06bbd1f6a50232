package com.zalmeto.aperturedatastudio.jdbc.oracle.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * A character set of the server with its charset form (1 for the database set, 2 for the national
 * set).
 */
public class CharsetInfo {
    private final Charset charset;
    private final int charsetForm;

    public CharsetInfo(Charset charset, int charsetForm) {
        this.charset = charset;
        this.charsetForm = charsetForm;
    }

    public int getCharsetForm() {
        return charsetForm;
    }

    public byte[] encode(String s) throws ConversionException {
        return encode(s.toCharArray(), 0, s.length());
    }

    public byte[] encodeString(String s) throws ConversionException {
        return encode(s);
    }

    public byte[] encode(char[] chars, int offset, int length) throws ConversionException {
        try {
            ByteBuffer bb = charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(chars, offset, length));
            byte[] out = new byte[bb.remaining()];
            bb.get(out);
            return out;
        } catch (CharacterCodingException e) {
            throw new ConversionException(1019, e.toString());
        }
    }

    /** Decodes the bytes into chars at charOffset and returns the number of chars written. */
    public int decode(byte[] bytes, int offset, int length, char[] chars, int charOffset) throws ConversionException {
        try {
            CharBuffer cb = charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes, offset, length));
            int n = cb.remaining();
            cb.get(chars, charOffset, n);
            return n;
        } catch (CharacterCodingException e) {
            throw new ConversionException(1019, e.toString());
        }
    }
}

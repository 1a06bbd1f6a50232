package com.zalmeto.aperturedatastudio.cassandrautil;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes the server's character data (UTF-8 on the native protocol).
 */
public class Converter {
    private final Charset charset;

    public Converter(Charset charset) {
        this.charset = charset;
    }

    public String decode(byte[] data, int offset, int length) throws CassandraException {
        try {
            return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data, offset, length)).toString();
        } catch (CharacterCodingException e) {
            throw new CassandraException("Invalid " + charset.name() + " data", e);
        }
    }
}

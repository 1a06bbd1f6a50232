package com.zalmeto.aperturedatastudio.jdbc.snowflake.util;

import java.nio.charset.Charset;
import java.util.Properties;

/** The encoding of the bytes of a character value: a Java charset, named as Java names it. */
public class ByteEncoding
{
    private final Charset charset;

    private ByteEncoding(Charset charset)
    {
        this.charset = charset;
    }

    /** The encoding of the name; a name Java does not know is error 6024 with the name. */
    public static ByteEncoding create(String name, Properties info) throws ConverterException
    {
        try {
            return new ByteEncoding(Charset.forName(name));
        } catch (IllegalArgumentException e) {
            throw new ConverterException(6024, new String[] {name});
        }
    }

    public byte[] getBytes(String text)
    {
        return text.getBytes(charset);
    }

    @Override
    public String toString()
    {
        return charset.name();
    }
}

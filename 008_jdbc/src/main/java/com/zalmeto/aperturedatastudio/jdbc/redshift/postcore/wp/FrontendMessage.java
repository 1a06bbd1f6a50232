package com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.wp;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A front-end message being built; nextMessage closes it and starts the next one of the same batch.
 */
public class FrontendMessage
{
    private final MessageWriter writer;
    private char type;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    FrontendMessage(MessageWriter writer, char type)
    {
        this.writer = writer;
        this.type = type;
    }

    /** Writes a NUL-terminated UTF-8 string. */
    public FrontendMessage writeString(String s)
    {
        data.writeBytes(s.getBytes(StandardCharsets.UTF_8));
        data.write(0);
        return this;
    }

    public FrontendMessage writeInt(int v)
    {
        data.write(v >>> 24);
        data.write(v >>> 16);
        data.write(v >>> 8);
        data.write(v);
        return this;
    }

    public FrontendMessage writeShort(int v)
    {
        data.write(v >>> 8);
        data.write(v);
        return this;
    }

    public FrontendMessage writeByte(byte b)
    {
        data.write(b);
        return this;
    }

    public FrontendMessage writeBytes(byte[] b)
    {
        data.writeBytes(b);
        return this;
    }

    /** Closes this message into the batch and goes on with a new one of the given type. */
    public FrontendMessage nextMessage(char nextType)
    {
        finish();
        type = nextType;
        return this;
    }

    void finish()
    {
        writer.append(type, data.toByteArray());
        data.reset();
    }
}

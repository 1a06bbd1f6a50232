package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core;

import java.io.IOException;
import java.io.InputStream;

/** The body of a response; a response without one reads as empty and is not open. */
public class ResponseBody extends InputStream
{
    private final InputStream content;
    private boolean open;

    public ResponseBody(InputStream content)
    {
        this.content = content;
        this.open = content != null;
    }

    public boolean isOpen()
    {
        return open;
    }

    @Override
    public int read() throws IOException
    {
        return open ? content.read() : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        return open ? content.read(b, off, len) : -1;
    }

    @Override
    public void close() throws IOException
    {
        if (open)
        {
            open = false;
            content.close();
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

import org.apache.http.StatusLine;

import java.io.IOException;

/**
 * A REST request answered with a failing HTTP status.
 */
public class HttpFailure extends IOException
{
    private final StatusLine statusLine;

    public HttpFailure(StatusLine statusLine, String message)
    {
        super(message);
        this.statusLine = statusLine;
    }

    public StatusLine getStatusLine()
    {
        return statusLine;
    }
}

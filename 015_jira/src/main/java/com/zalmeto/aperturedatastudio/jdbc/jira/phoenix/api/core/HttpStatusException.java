package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import org.apache.http.StatusLine;

import java.io.IOException;

/** A response whose status is an error, with the status line and the service's message. */
public class HttpStatusException extends IOException
{
    private final StatusLine statusLine;

    public HttpStatusException(StatusLine statusLine, String message)
    {
        super(message);
        this.statusLine = statusLine;
    }

    public StatusLine getStatusLine()
    {
        return statusLine;
    }
}

/*
 * Wraps a failed HTTP exchange as an IOException that records the method, URI and status line. It
 * can pass through ordinary I/O error handling while callers still read the status code.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.IOException;
import java.net.URI;

/**
 * Exception capturing the request method, URI and status line of a HTTP response
 */
public class HttpStatusException extends IOException
{

    public HttpStatusException( final HttpRequestBase request, final StatusLine statusLine )
    {
        super( request.getMethod() + " " + request.getURI() + " " + statusLine.getStatusCode() + " "
                + statusLine.getReasonPhrase() );

        this.method = request.getMethod();
        this.uri = request.getURI();
        this.statusLine = statusLine;
    }



    public String getMethod()
    {
        return this.method;
    }

    private final String method;


    public URI getUri()
    {
        return this.uri;
    }

    private final URI uri;


    public StatusLine getStatusLine()
    {
        return this.statusLine;
    }


    private final StatusLine statusLine;

}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.Header;

import java.io.InputStream;

/**
 * A response of a REST call: its status, its format, and its body as a stream still to be read
 * or as a parsed JSON document.
 */
public class ManagedResource
{
    private final int statusCode;
    private final String reasonPhrase;
    private final ResponseFormat format;
    private final InputStream stream;
    private final JsonNode document;
    private final byte[] body;
    private final Header[] headers;

    public ManagedResource(int statusCode, String reasonPhrase, ResponseFormat format, InputStream stream, JsonNode document)
    {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.format = format;
        this.stream = stream;
        this.document = document;
        this.body = null;
        this.headers = new Header[0];
    }

    /** A response read completely: its body bytes and headers, and the body parsed when it is JSON (else null). */
    public ManagedResource(int statusCode, String reasonPhrase, ResponseFormat format, byte[] body, Header[] headers, JsonNode document)
    {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.format = format;
        this.stream = null;
        this.document = document;
        this.body = body;
        this.headers = headers == null ? new Header[0] : headers;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getReasonPhrase()
    {
        return reasonPhrase;
    }

    public ResponseFormat getFormat()
    {
        return format;
    }

    /** True when the status is a client or server error (400 and above). */
    public boolean isError()
    {
        return statusCode >= 400;
    }

    /** True while the body is an unread stream. */
    public boolean isOpen()
    {
        return stream != null;
    }

    public InputStream getStream()
    {
        return stream;
    }

    public JsonNode getDocument()
    {
        return document;
    }

    public JsonNode getJsonNode()
    {
        return document;
    }

    public JsonNode getContent()
    {
        return document;
    }

    /** The body, or null when the response was not read completely. */
    public ResultData getData()
    {
        return body == null ? null : new ResultData(body);
    }

    /** True when the response has no body. */
    public boolean isEmpty()
    {
        return body == null ? stream == null && document == null : body.length == 0;
    }

    public Header[] getAllHeaders()
    {
        return headers;
    }
}

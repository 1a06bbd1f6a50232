package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;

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

    public ManagedResource(int statusCode, String reasonPhrase, ResponseFormat format, InputStream stream, JsonNode document)
    {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
        this.format = format;
        this.stream = stream;
        this.document = document;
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
}

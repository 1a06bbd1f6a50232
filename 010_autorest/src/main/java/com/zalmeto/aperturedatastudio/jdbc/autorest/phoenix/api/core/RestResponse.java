package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ContentType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A REST response read in full: status, headers and body; the body is parsed as JSON on demand.
 */
public class RestResponse
{
    private final StatusLine statusLine;
    private final int statusCode;
    private final String reasonPhrase;
    private final Header[] headers;
    private final ContentType contentType;
    private final byte[] body;

    public RestResponse(HttpResponse response) throws IOException
    {
        statusLine = response.getStatusLine();
        statusCode = statusLine.getStatusCode();
        reasonPhrase = response.getStatusLine().getReasonPhrase();
        headers = response.getAllHeaders();
        if (response.getEntity() == null)
        {
            contentType = null;
            body = new byte[0];
        }
        else
        {
            contentType = ContentType.get(response.getEntity());
            try (InputStream in = response.getEntity().getContent())
            {
                body = CoreUtils.readBytes(in, null);
            }
        }
    }

    public StatusLine getStatusLine()
    {
        return statusLine;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getReasonPhrase()
    {
        return reasonPhrase;
    }

    public Header[] getAllHeaders()
    {
        return headers;
    }

    /**
     * The first header of that name in any case, or null.
     */
    public Header getFirstHeader(String name)
    {
        for (Header h : headers)
        {
            if (h.getName().equalsIgnoreCase(name))
            {
                return h;
            }
        }
        return null;
    }

    /**
     * The charset the response names, or null.
     */
    public Charset getCharset()
    {
        return contentType == null ? null : contentType.getCharset();
    }

    public String getMimeType()
    {
        return contentType == null ? null : contentType.getMimeType();
    }

    public ResponseContent getContent()
    {
        return new ResponseContent(body, getContentType());
    }

    /**
     * The kind of body by its MIME type: HTML, CSV, XML, else JSON.
     */
    public ResponseContentType getContentType()
    {
        String mime = getMimeType() == null ? "" : getMimeType();
        return mime.contains("html") ? ResponseContentType.HTML : mime.contains("csv") ? ResponseContentType.CSV : mime.contains("xml") ? ResponseContentType.XML : ResponseContentType.STREAM_JSON;
    }

    public JsonNode getJson() throws IOException
    {
        return getContent().readTree();
    }
}

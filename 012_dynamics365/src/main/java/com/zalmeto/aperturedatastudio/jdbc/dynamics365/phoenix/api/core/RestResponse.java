package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;

/** A web service response: status, headers and body (or the error that stood for the body). */
public class RestResponse
{
    private final HttpResponse response;
    private final ResponseBody body;
    private final ProcessingException exception;

    public RestResponse(HttpResponse response)
    {
        this.response = response;
        ResponseBody content;
        ProcessingException error = null;
        HttpEntity entity = response.getEntity();
        try
        {
            content = new ResponseBody(entity == null ? null : entity.getContent());
        }
        catch (IOException e)
        {
            content = new ResponseBody(null);
            error = new ProcessingException(e.getMessage(), e, -9504);
        }
        this.body = content;
        this.exception = error;
    }

    public int getStatusCode()
    {
        return response.getStatusLine().getStatusCode();
    }

    public ResponseBody getBody()
    {
        return body;
    }

    /** The media type of the body, without parameters, or null. */
    public String getContentType()
    {
        Header header = response.getFirstHeader("Content-Type");
        return header == null ? null : header.getValue().split(";")[0].trim();
    }

    public ProcessingException getException()
    {
        return exception;
    }

    public Header getFirstHeader(String name)
    {
        return response.getFirstHeader(name);
    }
}

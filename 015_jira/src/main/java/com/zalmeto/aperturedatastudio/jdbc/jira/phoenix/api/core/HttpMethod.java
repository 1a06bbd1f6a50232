package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * HTTP method of a configured endpoint ("POST /path" names the method before the path).
 */
public enum HttpMethod
{
    GET, POST, PUT, PATCH, DELETE;

    /** The method a "METHOD path" string starts with, or null when it names none. */
    public static HttpMethod fromUri(String uri)
    {
        int space = uri.indexOf(' ');
        if (space > 0)
        {
            String name = uri.substring(0, space);
            for (HttpMethod b : values())
            {
                if (b.name().equalsIgnoreCase(name))
                {
                    return b;
                }
            }
        }
        return null;
    }

    /** An HTTP request of this method on uri; entity (may be null) is sent by POST, PUT and PATCH. */
    public HttpRequestBase createRequest(String uri, HttpEntity entity)
    {
        HttpRequestBase request;
        switch (this)
        {
            case POST:
                request = new HttpPost(uri);
                break;
            case PUT:
                request = new HttpPut(uri);
                break;
            case PATCH:
                request = new HttpPatch(uri);
                break;
            case DELETE:
                request = new HttpDelete(uri);
                break;
            default:
                request = new HttpGet(uri);
        }
        if (entity != null && request instanceof HttpEntityEnclosingRequestBase)
        {
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        return request;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

import java.util.Locale;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.HttpEntity;

/**
 * HTTP verbs the driver sends.
 */
public enum HttpMethod
{
    GET, POST, PUT, PATCH, DELETE;

    /**
     * The method for a verb in any case, e.g. "post" gives POST; an unknown verb throws
     * IllegalArgumentException.
     */
    public static HttpMethod fromVerb(String verb)
    {
        return valueOf(verb.trim().toUpperCase(Locale.ROOT));
    }

    /**
     * A request for the URI; the entity is set on methods that carry one.
     */
    public HttpRequestBase createRequest(String uri, HttpEntity entity)
    {
        HttpRequestBase request = forUri(uri);
        if (entity != null && request instanceof HttpEntityEnclosingRequestBase)
        {
            ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
        }
        return request;
    }

    public HttpRequestBase forUri(String uri)
    {
        switch (this)
        {
        case POST:
            return new HttpPost(uri);
        case PUT:
            return new HttpPut(uri);
        case PATCH:
            return new HttpPatch(uri);
        case DELETE:
            return new HttpDelete(uri);
        default:
            return new HttpGet(uri);
        }
    }
}

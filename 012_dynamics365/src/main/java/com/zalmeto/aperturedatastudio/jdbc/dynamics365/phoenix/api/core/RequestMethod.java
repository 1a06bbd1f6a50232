package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core;

import java.net.URI;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/** The HTTP methods the driver sends, each making its request. */
public enum RequestMethod
{
    GET, POST, DELETE;

    public HttpRequestBase newRequest(URI uri)
    {
        switch (this)
        {
            case POST:
                return new HttpPost(uri);
            case DELETE:
                return new HttpDelete(uri);
            default:
                return new HttpGet(uri);
        }
    }
}

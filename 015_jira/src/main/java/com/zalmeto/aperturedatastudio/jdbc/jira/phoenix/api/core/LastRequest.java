package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import org.apache.http.client.methods.HttpRequestBase;

/** The last request a response handler saw sent, as paging repeats it for the next page. */
public class LastRequest
{
    private final HttpRequestBase request;
    private final RequestType type;

    public LastRequest(HttpRequestBase request, RequestType type)
    {
        this.request = request;
        this.type = type;
    }

    public HttpRequestBase getRequest()
    {
        return request;
    }

    public RequestType getType()
    {
        return type;
    }
}

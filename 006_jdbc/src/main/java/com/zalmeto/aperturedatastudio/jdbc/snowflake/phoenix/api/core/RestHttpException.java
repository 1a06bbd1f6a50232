package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * An HTTP call that the service answered with an error status: the request and the status line.
 */
public class RestHttpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final transient HttpRequestBase request;
    private final transient StatusLine status;

    public RestHttpException(HttpRequestBase request, StatusLine status) {
        super(request.getMethod() + ' ' + request.getURI() + ": " + status.getStatusCode()
                + (status.getReasonPhrase() == null ? "" : ' ' + status.getReasonPhrase()));
        this.request = request;
        this.status = status;
    }

    public HttpRequestBase getRequest() {
        return request;
    }

    public StatusLine getStatus() {
        return status;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LastRequest;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ManagedResource;
import org.apache.http.HttpResponse;

/**
 * Handles the responses of one request as they arrive (paging: the state and the next link).
 */
public interface ResponseHandler extends ParseResponse
{
    void setPageIndex(int pageIndex);

    int getPageIndex();

    /** The response that holds the paging state, or null. */
    ManagedResource getPagingState();

    void setPagingState(ManagedResource pagingState);

    /** The result set the responses are read for. */
    AbstractResultSetBase getSession();

    /** The request the responses answer. */
    HandlerConfig getConfig();

    Pair getContext();

    /** Reads the next-page link of a response; the page index it names, or -1. */
    int resolveNextLink(Request request, HttpResponse response);

    void setLastRequest(LastRequest request);

    LastRequest getLastRequest();

    /** What the handler read from the response: its paging state. */
    @Override
    default Object getResult()
    {
        return getPagingState();
    }
}

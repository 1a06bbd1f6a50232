package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResultData;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ResultCursor;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

/** Where a REST scan stands: the HTTP request sent last, and its response and parse result. */
public class RestScanState extends ScanState
{
    private HttpRequestBase httpRequest;
    private Object parseResult;

    public RestScanState(AbstractResultSetBase resultSet, ResultCursor reader)
    {
        super(resultSet, reader);
    }

    public HttpRequestBase getHttpRequest()
    {
        return httpRequest;
    }

    public void setHttpRequest(HttpRequestBase httpRequest)
    {
        this.httpRequest = httpRequest;
    }

    /** Keeps the response body (null when there is none: no more pages) and headers as the page's content. */
    public void setResponse(ResultData response, Header[] headers)
    {
        setContent(response, headers);
    }

    public Object getParseResult()
    {
        return parseResult;
    }

    public void setParseResult(Object parseResult)
    {
        this.parseResult = parseResult;
    }
}

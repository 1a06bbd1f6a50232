/*
 * Tracks one page request. The constructor builds the request URL through the PageRequest and
 * sizes the batch. setResponseFormat must then supply the parsed response, which also allocates
 * the row list. processResponse passes the response to ResponseMapper according to its body type,
 * records how many records the mapper reported, and returns the row count. getStatusCode derives a
 * code from that record count unless a code was set explicitly, for example from a next-page value
 * in a JSON or XML body.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import org.apache.http.HttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Page;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.ResultCursorBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ErrorHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;

import java.util.ArrayList;

/**
 * Holds the state of a single page request and turns its response into
 * rows.
 */
class ResponseProcessor implements Request
{
    private ResultResponse responseFormat;
    private final PageRequest parser;
    private ArrayList<String[]> rows;
    private final UriBuilder uriBuilder;
    private boolean cancelled;
    /**
     * -2 marks "not set"; getStatusCode derives a value only while the field still holds -2.
     */
    private int statusCode = -2;
    private final Page source;
    private String lastError = null;
    /**
     * Stays -1 until processResponse finishes, so getStatusCode can tell whether a fetch has
     * happened yet.
     */
    private int iterations = -1;
    private final int batchSize;

    ResponseProcessor(RequestHandler f, PageRequest parser, Page source)
    {
        this.parser = parser;
        this.uriBuilder = parser.buildUrl(f, source);
        this.cancelled = false;
        this.source = source;
        // Expected row count: the smaller of the parser's row offset and the page's count. It is
        // used only as the row list's initial capacity.
        this.batchSize = Math.min(parser.getRowOffset(), source.count());
    }

    @Override
    public void setStatusCode(int code)
    {
        statusCode = code;
    }

    @Override
    public int getStatusCode()
    {
        // Example: with source.count() 100, a fetch of 40 records gives -1 and a fetch of 100
        // gives -3. An explicitly set code is returned as is.
        if ((statusCode == -2) && (iterations >= 0))
        {
            return source.count() > iterations ? -1 : -3;
        }
        return statusCode;
    }

    public void setIterations(int iterations)
    {
        this.iterations = iterations;
    }

    public int getIterations()
    {
        return iterations;
    }

    @Override
    public ResultResponse getResponseFormat()
    {
        return responseFormat;
    }

    @Override
    public void setResponseFormat(ResultResponse responseParameters)
    {
        this.responseFormat = responseParameters;
        // Each new response format starts an empty row list. setResponseFormat must therefore run
        // before processResponse, which reads both the format and the rows.
        this.rows = new ArrayList<>(batchSize);
    }

    public PageRequest getParser()
    {
        return parser;
    }

    @Override
    public UriBuilder getUriBuilder()
    {
        return uriBuilder;
    }

    public ArrayList<String[]> getRows()
    {
        return rows;
    }

    @Override
    public Page getSource()
    {
        return source;
    }

    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Error handlers are ignored; getErrorHandler returns null.
     */
    @Override
    public void setErrorHandler(ErrorHandler h)
    {}

    @Override
    public ErrorHandler getErrorHandler()
    {
        return null;
    }

    @Override
    public int processResponse(AbstractPhoenixSession session, HttpResponse response) throws java.io.IOException
    {
        // A cancelled request returns 0 without parsing and leaves iterations unchanged.
        if (cancelled)
        {
            return 0;
        }

        int recordsFetched = 0;
        switch (responseFormat.getBodyType())
        {
            case CSV:
                // The session must be a CloudConnection. The mapper receives this processor and so
                // can add to its row list.
                recordsFetched = ResponseMapper.parseCsvPage((CloudConnection)session, this, responseFormat);
                break;
            case JSON:
            case XML:
                recordsFetched = ResponseMapper.parseJsonPage((CloudConnection)session, this, responseFormat, response);
                String nextPageName = getParser().getQueryMeta().getNextPageParam();
                // When the query metadata names a next-page parameter and the parsed body holds a
                // value for it, that value, read as an int, replaces the derived status code.
                if (nextPageName != null)
                {
                    String nextPage = StringUtils.extractValue(responseFormat.getParsedBody(), nextPageName);
                    if (nextPage != null)
                    {
                        setStatusCode(StringUtils.toInt(nextPage));
                    }
                }
                break;
            case TEXT:
                recordsFetched = ResponseMapper.parseJsonPage((CloudConnection)session, this, responseFormat, response);
                break;
            // These body types parse nothing, so recordsFetched stays 0.
            case EMPTY:
            case MAP:
                break;
            default:
                // Any other body type fails, using the error already recorded on the response
                // format when there is one.
                if (responseFormat.getError() != null)
                {
                    throw responseFormat.getError();
                }
                throw session.getError().createError(null, responseFormat.getBodyType()
                        + " responses not handled at this time");
        }

        setIterations(recordsFetched);
        // The result is the size of the row list, which can differ from the recordsFetched value
        // stored in iterations.
        return getRows().size();
    }

    @Override
    public ResultCursorBase getCursor()
    {
        return getParser();
    }
}

/*
 * Processes one page of a paged query. The constructor asks the PagedQuery for the page request,
 * using the PagingState shared across consecutive pages. setResponse must run before
 * handleResponse, because handleResponse reads the stored HttpContent rather than the HttpResponse
 * argument, and setResponse also allocates the rows list. handleResponse dispatches on the content
 * format to ResultMapper, then records a row count that getStatus uses to derive a status when
 * none has been set.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import org.apache.http.HttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.PageRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.PagingState;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.QueryRequest;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.SessionContext;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.HttpContent;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.RequestStatistics;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.StringUtils;

import java.util.ArrayList;

/**
 * Processes the response for a single page.
 */
class ZephyrResponseHandler implements QueryRequest {
    private final PagedQuery requestFactory;
    private final PageRequest reader;

    private boolean cancelled;
    /**
     * The smaller of the query's value limit and the shared counter. It is used only as the
     * initial capacity of the rows list.
     */
    private final int maxRows; // max rows we are expected to process
    private final PagingState totalCounter; // the TOTAL row counts being processed across all consecutive requests
    /**
     * -2 means no status has been set yet. getStatus then derives one from rowCount.
     */
    private int status = -2;
    private String pendingText = null;
    private HttpContent response;
    /**
     * -1 until handleResponse has run.
     */
    private int rowCount = -1;
    private ArrayList<String[]> rows;

    ZephyrResponseHandler(ZephyrRequestContext ctx, PagedQuery requestFactory,
                          PagingState totalCounter) {
        this.requestFactory = requestFactory;
        this.reader = requestFactory.buildPageRequest(ctx, totalCounter);
        this.cancelled = false;
        this.totalCounter = totalCounter;
        // For example, a value limit of 1000 and a counter of 250 give a capacity of 250.
        this.maxRows = Math.min(requestFactory.getValueLimit(), totalCounter.count());
    }

    @Override
    public int getStatus() {
        // Once rows are counted and no explicit status exists, the status is -1 while the shared
        // counter exceeds this page's count and -3 otherwise. For example, a counter of 500 and a
        // rowCount of 100 give -1.
        if (status == -2 && rowCount >= 0) {
            return totalCounter.count() > rowCount ? -1 : -3;
        }
        return status;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getRowCount() {
        return rowCount;
    }

    @Override
    public HttpContent getResponse() {
        return response;
    }

    @Override
    public void setResponse(HttpContent content) {
        this.response = content;
        // Each call replaces the rows list, so rows from an earlier response are dropped.
        this.rows = new ArrayList<String[]>(maxRows);
    }

    public PagedQuery getRequestFactory() {
        return requestFactory;
    }

    @Override
    public PageRequest getPageRequest() {
        return reader;
    }

    public ArrayList<String[]> getRows() {
        return rows;
    }

    @Override
    public PagingState getPagingState() {
        return totalCounter;
    }

    /**
     * Statistics are not kept, and getStatistics always returns null.
     */
    @Override
    public void setStatistics(RequestStatistics stats) {}

    @Override
    public RequestStatistics getStatistics() {
        return null;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int handleResponse(ConnectionConfig conn, HttpResponse response) {
        // A cancelled handler parses nothing, leaves rowCount unchanged and reports 0 rows.
        if (cancelled) return 0;
        int actualRowCount = 0;
        HttpContent currResponse = this.response;

        switch (currResponse.getFormat()) {
            case CSV:
                // conn must be a RequestContext, or the cast throws ClassCastException.
                actualRowCount = ResultMapper.parseCsv(
                        (RequestContext) conn,
                        this,
                        currResponse);
                break;
            case JSON:
            case XML: {
                actualRowCount = ResultMapper.parsePage(
                        (RequestContext) conn,
                        this,
                        currResponse,
                        response);

                // When the table names a total-results element, its value from the raw text
                // becomes the explicit status. From then on getStatus no longer derives the status
                // from rowCount.
                String totalResultsPath = getRequestFactory().getQueryMeta().getTotalResultsElement();
                if (totalResultsPath != null) {
                    String totalResultsStr = StringUtils.findValue(currResponse.getText(), totalResultsPath);
                    if (totalResultsStr != null) {
                        setStatus(StringUtils.toInt(totalResultsStr));
                    }
                }
                break;
            }
            case TEXT:
                actualRowCount = ResultMapper.parsePage(
                        (RequestContext) conn,
                        this,
                        currResponse,
                        response);
                break;
            // These formats carry no rows, so rowCount becomes 0.
            case EMPTY:
            case MAP:
                break;
            default:
                // An exception stored on the content is rethrown in preference to the generic
                // unsupported-format error.
                if (currResponse.getException() != null) throw currResponse.getException();
                throw conn.getError().createException(null, currResponse.getFormat() + " responses not handled at this time");
        }

        setRowCount(actualRowCount);
        // The return value is the size of the rows list, not the parser's reported count stored in
        // rowCount.
        return getRows().size();
    }

    @Override
    public SessionContext getSession() {
        // The PagedQuery doubles as this request's session context.
        return getRequestFactory();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import org.apache.http.HttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ResultSetBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ProgressListener;

import java.util.ArrayList;

/**
 * The state of one page request of a SearchQuery: its URI, and the rows parsed from its response.
 */
public class ZephyrResponse implements RestResponseHandler {
    private final SearchQuery query;
    private final QueryResult result;
    private final UriBuilder uri;
    private final int capacity;
    private ApiResponse buffer;
    private ArrayList<String[]> rows;
    private ProgressListener listener;
    private boolean empty;
    /** -2 until set; getStatus then derives it from the row count. */
    private int status = -2;
    /** -1 until a response is parsed, then the number of records it held. */
    private int rowCount = -1;

    public ZephyrResponse(BaseConnector engine, SearchQuery query, QueryResult result) {
        this.query = query;
        this.result = result;
        this.uri = query.buildQuery(engine, result);
        // Only the initial capacity of the row list: the fetch size or the page limit.
        this.capacity = Math.max(0, Math.min(query.getOffset(), result.getLimit()));
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Unless set, -1 when the response held fewer rows than the page asked for (more may follow),
     * else -3.
     */
    @Override
    public int getStatus() {
        if (status == -2 && rowCount >= 0) {
            return result.getLimit() > rowCount ? -1 : -3;
        }
        return status;
    }

    @Override
    public ApiResponse getBuffer() {
        return buffer;
    }

    /** Each new response starts an empty row list. */
    @Override
    public void setBuffer(ApiResponse buffer) {
        this.buffer = buffer;
        this.rows = new ArrayList<>(capacity);
    }

    @Override
    public ResultSetBase getSource() {
        return query;
    }

    public SearchQuery getQuery() {
        return query;
    }

    @Override
    public UriBuilder getState() {
        return uri;
    }

    public UriBuilder getRequestUri() {
        return uri;
    }

    @Override
    public QueryResult getResult() {
        return result;
    }

    public ArrayList<String[]> getRows() {
        return rows;
    }

    public int getRowCount() {
        return rowCount;
    }

    /** Marks the response empty: no request is sent, or no further page is read. */
    public void cancel() {
        empty = true;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** Parses the buffered response into rows; returns the number of rows collected. */
    @Override
    public int handleResponse(RestSession connection, HttpResponse response) {
        if (empty) {
            return 0;
        }
        int records = 0;
        switch (buffer.getResolvedMode()) {
            case CSV:
                records = ResultMapper.mapRows((ZephyrConnection) connection, this, buffer);
                break;
            case JSON:
            case XML:
            case TEXT:
                records = ResultMapper.parsePage((ZephyrConnection) connection, this, buffer, response);
                break;
            case EMPTY:
            case MAP:
                break;
            default:
                if (buffer.getException() != null) {
                    throw buffer.getException();
                }
                throw connection.getError().restResponseError(null, buffer.getResolvedMode() + " responses not handled at this time");
        }
        rowCount = records;
        return rows.size();
    }

    @Override
    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public ProgressListener getListener() {
        return listener;
    }
}

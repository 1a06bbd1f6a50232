package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.IOException;

/**
 * One REST exchange recorded for the session (RecordRESTEvents): the SQL it served, the request
 * and response, its timing, the row window asked for, the query kind, whether the answer came
 * from the cache, and what became known later: the error, the body's format and size, the body
 * text and the rows read.
 */
public class ErrorHandler {
    private final String sql;
    private final HttpRequestBase request;
    private final HttpResponse response;
    private final int timespan;
    private final long startTime;
    private final long finishTime;
    private final int offset;
    private final int count;
    private final int kind;
    private final boolean cached;
    private IOException error;
    private BodyFormat bodyType;
    private long size = -1;
    private String entity;
    private int rowCount = -1;

    public ErrorHandler(String sql, HttpRequestBase request, HttpResponse response, int timespan, long startTime,
            long finishTime, int offset, int count, int kind, boolean cached) {
        this.sql = sql;
        this.request = request;
        this.response = response;
        this.timespan = timespan;
        this.startTime = startTime;
        this.finishTime = finishTime;
        this.offset = offset;
        this.count = count;
        this.kind = kind;
        this.cached = cached;
    }

    public String getSql() {
        return sql;
    }

    public void setError(IOException error) {
        this.error = error;
    }

    public void setBodyType(BodyFormat bodyType) {
        this.bodyType = bodyType;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(request == null ? "?" : request.getMethod() + ' ' + request.getURI())
                .append(" status=").append(response == null || response.getStatusLine() == null ? "-" : String.valueOf(response.getStatusLine().getStatusCode()))
                .append(" ms=").append(timespan).append(" start=").append(startTime).append(" finish=").append(finishTime)
                .append(" offset=").append(offset).append(" count=").append(count).append(" kind=").append(kind)
                .append(" cached=").append(cached);
        if (bodyType != null) {
            sb.append(" body=").append(bodyType).append(" size=").append(size);
        }
        if (rowCount >= 0) {
            sb.append(" rows=").append(rowCount);
        }
        if (error != null) {
            sb.append(" error=").append(error);
        }
        sb.append(" sql=").append(sql);
        if (entity != null) {
            sb.append(" entity=").append(entity);
        }
        return sb.toString();
    }
}

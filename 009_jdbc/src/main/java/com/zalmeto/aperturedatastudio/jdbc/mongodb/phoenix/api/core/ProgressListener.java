package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

import java.io.IOException;

/**
 * One REST exchange recorded for the session (RecordRESTEvents): the statement it served, the
 * request and response, its timing, the row window asked for, whether the answer was unmodified,
 * and what became known later: the error, the body's kind and size, the body and the rows read.
 */
public class ProgressListener {
    private final String location;
    private final HttpRequestBase request;
    private final HttpResponse response;
    private final int totalTime;
    private final long startTime;
    private final long endTime;
    private final int offset;
    private final int limit;
    private final int totalCount;
    private final boolean unmodified;
    private IOException error;
    private BodyType etag;
    private long size = -1;
    private String body;
    private int rowCount = -1;
    private long finishTime;

    public ProgressListener(String location, HttpRequestBase request, HttpResponse response, int totalTime,
            long startTime, long endTime, int offset, int limit, int totalCount, boolean unmodified) {
        this.location = location;
        this.request = request;
        this.response = response;
        this.totalTime = totalTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.offset = offset;
        this.limit = limit;
        this.totalCount = totalCount;
        this.unmodified = unmodified;
    }

    /** The whole URL of the request. */
    public String getUrl() {
        return request == null ? null : request.getURI().toString();
    }

    public void setError(IOException error) { this.error = error; }

    public void setEtag(BodyType etag) { this.etag = etag; }

    public void setSize(long size) { this.size = size; }

    public void setBody(String body) { this.body = body; }

    /** The rows read so far from the response. */
    public void onProgress(int rowCount) { this.rowCount = rowCount; }

    public void onFinished() { this.finishTime = System.currentTimeMillis(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(request == null ? "?" : request.getMethod() + ' ' + request.getURI())
                .append(" status=").append(response == null || response.getStatusLine() == null ? "-"
                        : String.valueOf(response.getStatusLine().getStatusCode()))
                .append(" ms=").append(totalTime).append(" start=").append(startTime).append(" end=").append(endTime)
                .append(" offset=").append(offset).append(" limit=").append(limit).append(" total=").append(totalCount)
                .append(" unmodified=").append(unmodified);
        if (etag != null) sb.append(" body=").append(etag).append(" size=").append(size);
        if (rowCount >= 0) sb.append(" rows=").append(rowCount);
        if (finishTime != 0) sb.append(" finished=").append(finishTime);
        if (error != null) sb.append(" error=").append(error);
        sb.append(" location=").append(location);
        if (body != null) sb.append(" entity=").append(body);
        return sb.toString();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.HttpEntity;

/**
 * The body a request handler builds for a row change: JSON or other text content, or a ready
 * entity (a multipart body), plus what the handler decided about the request: the URL to send
 * it to (null for the table's own URL) and whether it counts as an update of an existing row.
 */
public class RequestBody {
    private boolean json;
    private String content;
    private HttpEntity entity;
    private String url;
    private boolean updated;
    private Object keyValue;

    public boolean isJson() {
        return json;
    }

    public void setJson(boolean json) {
        this.json = json;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /** The key of the row the request creates, when the handler knows it before the response. */
    public Object getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(Object keyValue) {
        this.keyValue = keyValue;
    }
}

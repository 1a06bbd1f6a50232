package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.HttpEntity;

/**
 * The body a connector builds for a row change: JSON or other text content, or a ready entity
 * (a multipart body), plus what the connector decided about the request: the URL to send it to
 * (null for the table's own path), whether it changes a row, and the key of a new row when the
 * connector knows it before the response (null to read it from the response).
 */
public class RestRequest {
    private boolean json;
    private String content;
    private HttpEntity entity;
    private String url;
    private boolean changed;
    private Object value;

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

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

/*
 * Plain mutable holder for the outcome of one HTTP call: the body as text, a success flag, the
 * requested URL, a final URL and the Apache HttpEntity. The setters store values as given with no
 * checks, and each getter returns whatever was last set, which is null or false until then.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core;

import org.apache.http.HttpEntity;

public class ApiResponse {
    private String                                        content;
    private boolean                                       successful;
    private String                                        url;
    private String                                        finalUrl;
    private org.apache.http.HttpEntity
                                                          entity;

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFinalUrl() {
        return finalUrl;
    }

    public void setFinalUrl(String finalUrl) {
        this.finalUrl = finalUrl;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util;

import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.ResponseAPI;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A portal response built step by step: status, content type and body.
 */
public class Response implements ResponseAPI {
    private int status = 200;
    private MIME mime = MIME.TEXT;
    private Object entity;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Response status(int status) {
        this.status = status;
        return this;
    }

    public Response mime(MIME mime) {
        this.mime = mime;
        return this;
    }

    public Response body(String body) {
        this.entity = body;
        return this;
    }

    public Response json(JSONObject json) {
        this.entity = json.toString();
        return this;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getMIME() {
        return mime.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public Object getEntity() {
        return entity;
    }
}

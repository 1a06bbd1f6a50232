package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util;

import com.ddtek.portal.api.MIME;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A portal response built step by step: status, content type, headers and body. The body may be
 * text (sent as UTF-8), a JSON object or raw bytes.
 */
public class HttpResponseBuilder extends PortalResponse {

    public HttpResponseBuilder status(int status) {
        withStatus(status);
        return this;
    }

    public HttpResponseBuilder mime(MIME mime) {
        withMIME(mime);
        return this;
    }

    public HttpResponseBuilder header(String name, Object value) {
        addHeader(name, value == null ? null : value.toString());
        return this;
    }

    public HttpResponseBuilder body(CharSequence text) {
        withEntity(text == null ? new byte[0] : text.toString().getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public HttpResponseBuilder body(byte[] data) {
        withEntity(data);
        return this;
    }

    /** The body as given, bytes already encoded. */
    public HttpResponseBuilder rawBody(byte[] data) {
        return body(data);
    }

    public HttpResponseBuilder jsonBody(JSONObject json) {
        return body(json == null ? "{}" : json.toString());
    }

    @Override
    public String toString() {
        byte[] entity = getEntity();
        return getStatus() + " " + getMIME() + " " + getHeaders()
                + (entity == null ? "" : " " + new String(entity, StandardCharsets.UTF_8));
    }
}

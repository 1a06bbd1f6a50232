package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util;

import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.ResponseAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response of the configuration portal, built up by its handlers: status (200 unless set),
 * content type, headers and body bytes.
 */
public class PortalResponse implements ResponseAPI {

    private int status = 200;
    private MIME mime;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] entity;

    public PortalResponse withStatus(int status) {
        this.status = status;
        return this;
    }

    public PortalResponse withMIME(MIME mime) {
        this.mime = mime;
        return this;
    }

    public PortalResponse withEntity(byte[] entity) {
        this.entity = entity;
        return this;
    }

    /** The body as the UTF-8 bytes of text. */
    public PortalResponse withText(String text) {
        return withEntity(text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getMIME() {
        return mime == null ? null : mime.toString();
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public byte[] getEntity() {
        return entity;
    }

    /** The rest of in, to its end. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /**
     * Writes each part of an entity in turn: bytes as they are, any other object as the UTF-8
     * bytes of its text; null parts are skipped.
     */
    public static void writeEntity(OutputStream out, Object[] parts) throws IOException {
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.write((byte[]) part);
            } else if (part != null) {
                out.write(part.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util;

import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.ResponseAPI;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP response built up by the portal handlers: status, content type, headers and body.
 */
public class ResponseBuilder implements ResponseAPI
{
    private int status = 200;
    private MIME mime;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;

    public ResponseBuilder setStatus(int status) { this.status = status; return this; }

    public ResponseBuilder status(int status) { return setStatus(status); }

    public ResponseBuilder setMimeType(MIME mime) { this.mime = mime; return this; }

    public ResponseBuilder mimeType(MIME mime) { return setMimeType(mime); }

    public ResponseBuilder setContentType(MIME mime) { return setMimeType(mime); }

    public void setHeader(String name, String value) { headers.put(name, value); }

    public ResponseBuilder setBytes(byte[] data) { body = data; return this; }

    public ResponseBuilder setText(String text) { return setBytes(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8)); }

    public ResponseBuilder stringEntity(String text) { return setText(text); }

    public ResponseBuilder setJson(JSONObject json) { return setText(json.toString()); }

    public ResponseBuilder jsonEntity(JSONObject json) { return setJson(json); }

    public ResponseBuilder readFrom(InputStream in) throws IOException { return setBytes(readAll(in)); }

    /** Loads a resource that ships beside the driver class; a missing resource gives status 404. */
    public ResponseBuilder setResource(BaseDriver driver, String name) throws IOException
    {
        InputStream in = driver.getClass().getResourceAsStream(name);
        if (in == null) in = driver.getClass().getResourceAsStream("/" + name);
        if (in == null) return setStatus(404).setBytes(new byte[0]);
        try (InputStream stream = in) {
            return readFrom(stream);
        }
    }

    public ResponseBuilder loadResource(BaseDriver driver, String name) throws IOException { return setResource(driver, name); }

    public static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Override public int getStatus() { return status; }

    @Override public String getMIME() { return mime == null ? null : mime.toString(); }

    @Override public Map<String, String> getHeaders() { return headers; }

    @Override public Object getEntity() { return body; }
}

package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util;

import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.ResponseAPI;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP response built up by the UI handlers and written to a socket by HttpRequestHandler.
 */
public class ResponseBuilder implements ResponseAPI
{
    private int status = 200;
    private MIME mime;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;

    public ResponseBuilder status(int status) { this.status = status; return this; }

    public ResponseBuilder mimeType(MIME mime) { this.mime = mime; return this; }

    public ResponseBuilder contentType(MIME mime) { return mimeType(mime); }

    public ResponseBuilder header(String name, String value) { headers.put(name, value); return this; }

    public ResponseBuilder bytes(byte[] data) { body = data; return this; }

    public ResponseBuilder bytesBody(byte[] data) { return bytes(data); }

    public ResponseBuilder textBody(byte[] data) { return bytes(data); }

    public ResponseBuilder text(String text) { return bytes(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8)); }

    public ResponseBuilder stringBody(String text) { return text(text); }

    public ResponseBuilder body(String text) { return text(text); }

    public ResponseBuilder json(JSONObject json) { return text(json.toString()); }

    public ResponseBuilder jsonBody(JSONObject json) { return json(json); }

    public ResponseBuilder body(InputStream in) throws IOException { return bytes(readBytes(in)); }

    /**
     * Loads a resource that ships beside the driver class, unpacked when its name ends in .gz; a
     * missing resource gives status 404.
     */
    public ResponseBuilder resource(BaseDriver driver, String name) throws IOException
    {
        try (InputStream raw = new ResourceInputStream(driver, name);
             InputStream in = name.endsWith(".gz") ? new GZIPInputStream(raw) : raw) {
            return bytes(readBytes(in));
        } catch (java.io.FileNotFoundException e) {
            return status(404).bytes(new byte[0]);
        }
    }

    public ResponseBuilder resourceBody(BaseDriver driver, String name) throws IOException { return resource(driver, name); }

    public static byte[] readBytes(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Writes the status line, headers and body as an HTTP/1.1 response. */
    public void writeTo(OutputStream out) throws IOException
    {
        byte[] data = body == null ? new byte[0] : body;
        StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(status < 400 ? " OK" : " Error").append("\r\n");
        if (mime != null) sb.append("Content-Type: ").append(getMIME()).append("\r\n");
        for (Map.Entry<String, String> h : headers.entrySet()) sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        sb.append("Content-Length: ").append(data.length).append("\r\nConnection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.flush();
    }

    @Override public int getStatus() { return status; }

    @Override public String getMIME() { return mime == null ? null : mime.toString(); }

    @Override public Map<String, String> getHeaders() { return headers; }

    @Override public Object getEntity() { return body; }
}

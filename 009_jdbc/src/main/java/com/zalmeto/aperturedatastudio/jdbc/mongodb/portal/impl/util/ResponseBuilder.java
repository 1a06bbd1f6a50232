package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util;

import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.ResponseAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.StreamSource;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP response built up by the configuration UI handlers: status, content type, headers and body.
 */
public class ResponseBuilder implements ResponseAPI
{
    private int status = 200;
    private MIME mime;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private byte[] body;

    public ResponseBuilder status(int status) { this.status = status; return this; }

    public ResponseBuilder mime(MIME mime) { this.mime = mime; return this; }

    public ResponseBuilder contentType(MIME mime) { return mime(mime); }

    public ResponseBuilder header(String name, String value) { headers.put(name, value); return this; }

    public ResponseBuilder bytes(byte[] data) { body = data; return this; }

    public ResponseBuilder binary(byte[] data) { return bytes(data); }

    public ResponseBuilder text(String text) { return bytes(text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8)); }

    public ResponseBuilder body(String text) { return text(text); }

    public ResponseBuilder json(JSONObject json) { return text(json.toString()); }

    public ResponseBuilder stream(InputStream in) throws IOException { return bytes(readAll(in)); }

    /**
     * Loads a resource that ships beside the driver class; a gzipped one (name.gz, asked for by that
     * name or, when only it ships, by the plain name) is unpacked. A missing resource throws FileNotFoundException.
     */
    public ResponseBuilder resource(BaseDriver driver, String name) throws IOException
    {
        try (InputStream in = new StreamSource(driver.getClass(), name).openStream()) {
            return bytes(readAll(name.endsWith(".gz") ? new GZIPInputStream(in) : in));
        } catch (FileNotFoundException e) {
            try (InputStream in = new GZIPInputStream(new StreamSource(driver.getClass(), name + ".gz").openStream())) {
                return bytes(readAll(in));
            }
        }
    }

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

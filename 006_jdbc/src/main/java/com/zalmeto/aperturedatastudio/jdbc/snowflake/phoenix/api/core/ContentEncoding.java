package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The Content-Encoding of a response body and how to read it decoded.
 */
public enum ContentEncoding {
    IDENTITY, GZIP, DEFLATE;

    /** The encoding the response's entity names (gzip, x-gzip, deflate); IDENTITY for any other. */
    public static ContentEncoding fromResponse(HttpResponse response) {
        HttpEntity entity = response == null ? null : response.getEntity();
        Header header = entity == null ? null : entity.getContentEncoding();
        if (header == null && response != null) {
            header = response.getFirstHeader("Content-Encoding");
        }
        String value = header == null || header.getValue() == null ? "" : header.getValue().trim().toLowerCase();
        if (value.equals("gzip") || value.equals("x-gzip")) {
            return GZIP;
        }
        if (value.equals("deflate")) {
            return DEFLATE;
        }
        return IDENTITY;
    }

    /** The body stream decoded; the stream itself for IDENTITY. */
    public InputStream getInputStream(InputStream in) throws IOException {
        switch (this) {
            case GZIP:
                return new GZIPInputStream(in);
            case DEFLATE:
                return new InflaterInputStream(in);
            default:
                return in;
        }
    }
}

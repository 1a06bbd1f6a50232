package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Undoes the Content-Encoding of a response body as it is read. */
public enum ContentDecoder {
    IDENTITY,
    GZIP,
    DEFLATE;

    /** The decoder for the response's Content-Encoding; IDENTITY when none is known. */
    public static ContentDecoder forResponse(HttpResponse response) {
        Header encoding = response.getEntity() == null ? null : response.getEntity().getContentEncoding();
        if (encoding == null) {
            encoding = response.getFirstHeader("Content-Encoding");
        }
        String value = encoding == null || encoding.getValue() == null ? "" : encoding.getValue().trim().toLowerCase();
        switch (value) {
            case "gzip":
            case "x-gzip":
                return GZIP;
            case "deflate":
                return DEFLATE;
            default:
                return IDENTITY;
        }
    }

    public InputStream decode(InputStream in) throws IOException {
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

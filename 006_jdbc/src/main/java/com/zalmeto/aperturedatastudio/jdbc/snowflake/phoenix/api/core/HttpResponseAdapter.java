package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;

import java.io.File;
import java.io.IOException;

/**
 * An HTTP response answered without the network: from a debug playback recording, a local file,
 * a class path resource, a jar entry or the data of a data: URI. The body is loaded into the
 * given CachedResponseStream like a response from the service, so the REST layer reads both
 * the same way. A missing file or resource answers 404 with an empty body.
 */
public class HttpResponseAdapter extends BasicHttpResponse implements CloseableHttpResponse {

    /** A response played back from the recorded snapshot file of the request. */
    public HttpResponseAdapter(HttpRequestBase request, CachedResponseStream data, File replay) throws IOException {
        super(HttpVersion.HTTP_1_1, 200, "OK");
        if (replay == null || !replay.isFile()) {
            notFound();
        } else {
            setEntity(new ResourceHttpEntity(replay));
        }
        data.loadResponse(this);
    }

    /** A response read from a local location of the given kind. */
    public HttpResponseAdapter(CachedResponseStream data, EndpointMode mode, AbstractPhoenixSession session,
            String location, BodyFormat bodyFormat) throws IOException {
        super(HttpVersion.HTTP_1_1, 200, "OK");
        HttpEntity entity = null;
        switch (mode) {
            case FILE:
                File file = new File(location);
                if (file.isFile()) {
                    entity = new ResourceHttpEntity(file);
                }
                break;
            case RES:
            case JAR:
                if (session.getResourceURL(location) != null) {
                    entity = new ResourceHttpEntity(session, location);
                }
                break;
            case DATA:
                final String contentType = contentTypeOf(bodyFormat);
                entity = new DataUriContent(session, location, new UriInfo() {
                    @Override
                    public String getContentType() {
                        return contentType;
                    }
                });
                break;
            default:
                break;
        }
        if (entity == null) {
            notFound();
        } else {
            setEntity(entity);
        }
        data.loadResponse(this);
    }

    private void notFound() {
        setStatusCode(404);
        setReasonPhrase("Not Found");
        setEntity(new ByteArrayEntity(new byte[0]));
    }

    /** The content type a body format stands for, or null when the content decides. */
    static String contentTypeOf(BodyFormat format) {
        if (format == null) {
            return null;
        }
        BodyFormat kind = format.getBodyType();
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case JSON:
                return "application/json";
            case XML:
                return "application/xml";
            case CSV:
                return "text/csv";
            case YAML:
                return "application/yaml";
            case TEXT:
            case LINES:
                return "text/plain";
            case HTML:
                return "text/html";
            default:
                return null;
        }
    }

    @Override
    public void close() throws IOException {
        // The body belongs to the CachedResponseStream, which the REST layer closes.
    }
}

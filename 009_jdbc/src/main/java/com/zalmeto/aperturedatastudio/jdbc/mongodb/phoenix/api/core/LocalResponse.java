package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A "200 OK" answer read from a local endpoint (a file, a driver resource, a data: or jar: URI)
 * instead of the network; its body is loaded into the request's response stream.
 */
public class LocalResponse extends BasicHttpResponse implements CloseableHttpResponse {

    public LocalResponse(CachedResponseStream responseStream, UriScheme scheme, RestSession session, String location,
            BodyType bodyType) throws IOException {
        super(HttpVersion.HTTP_1_1, 200, "OK");
        setEntity(entityFor(scheme, session, location));
        // A requested body format names the content type; else the entity's detected one stands.
        if (bodyType != null && bodyType.getContentType() != null) {
            setHeader("Content-Type", bodyType.getContentType());
        } else if (getEntity().getContentType() != null) {
            setHeader(getEntity().getContentType());
        }
        if (getEntity().getContentEncoding() != null) {
            setHeader(getEntity().getContentEncoding());
        }
        responseStream.loadResponse(this);
    }

    private static HttpEntity entityFor(UriScheme scheme, RestSession session, String location) throws IOException {
        switch (scheme) {
            case FILE:
                return new ResourceEntity(new File(location));
            case RES:
                return new ResourceEntity(session, location);
            case DATA:
                return dataEntity(location);
            default: // JAR and other URLs the JVM opens itself
                return new InputStreamEntity(new URL(location).openStream());
        }
    }

    /** data:[media type][;base64],content */
    private static HttpEntity dataEntity(String uri) {
        int comma = uri.indexOf(',');
        String head = comma < 0 ? "" : uri.substring("data:".length(), comma);
        String data = comma < 0 ? "" : uri.substring(comma + 1);
        boolean base64 = head.endsWith(";base64");
        if (base64) {
            head = head.substring(0, head.length() - ";base64".length());
        }
        byte[] bytes = base64 ? Base64.getDecoder().decode(URLDecoder.decode(data, StandardCharsets.UTF_8))
                : URLDecoder.decode(data, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
        return new ByteArrayEntity(bytes, head.isEmpty() ? ContentType.TEXT_PLAIN : ContentType.parse(head));
    }

    @Override
    public void close() throws IOException {
        EntityUtils.consume(getEntity());
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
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
import java.nio.file.Files;
import java.util.Arrays;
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

    /**
     * The answer played back from the snapshot the recorder wrote for this call (ZipRecorder.createEntry);
     * a missing snapshot answers 404 with an empty body.
     */
    public LocalResponse(HttpRequestBase request, CachedResponseStream responseStream, File recording) throws IOException {
        super(HttpVersion.HTTP_1_1, 404, "Not Found");
        if (recording != null && recording.isFile()) {
            playBack(Files.readAllBytes(recording.toPath()));
        } else {
            setEntity(new ByteArrayEntity(new byte[0]));
        }
        responseStream.loadResponse(this);
    }

    /**
     * Snapshot layout: session line, request line, "#" notes and request headers, an optional
     * request body (its length on a line, the bytes, a newline), a blank line, the status line
     * ("200 HTTP/1.1 OK"), response headers ("name=value"), a blank line and the decoded body.
     */
    private void playBack(byte[] b) {
        int[] pos = {0};
        readLine(b, pos);
        readLine(b, pos);
        for (String line = readLine(b, pos); line != null && !line.isEmpty(); line = readLine(b, pos)) {
            if (line.chars().allMatch(Character::isDigit)) {
                pos[0] += Integer.parseInt(line) + 1;
            }
        }
        String[] status = String.valueOf(readLine(b, pos)).split(" ", 3);
        setStatusCode(Integer.parseInt(status[0]));
        setReasonPhrase(status.length > 2 ? status[2] : "");
        String contentType = null;
        for (String line = readLine(b, pos); line != null && !line.isEmpty(); line = readLine(b, pos)) {
            int eq = line.indexOf('=');
            String name = eq < 0 ? line : line.substring(0, eq);
            // The recorded body is already decoded, so its encoding and length headers no longer apply.
            if (name.equalsIgnoreCase("Content-Encoding") || name.equalsIgnoreCase("Content-Length")
                    || name.equalsIgnoreCase("Transfer-Encoding")) {
                continue;
            }
            addHeader(name, eq < 0 ? "" : line.substring(eq + 1));
            if (name.equalsIgnoreCase("Content-Type")) {
                contentType = line.substring(eq + 1);
            }
        }
        ByteArrayEntity entity = new ByteArrayEntity(Arrays.copyOfRange(b, Math.min(pos[0], b.length), b.length));
        if (contentType != null) {
            entity.setContentType(contentType);
        }
        setEntity(entity);
    }

    /** The line at pos[0] without its '\n' (pos moves past it), or null at the end. */
    private static String readLine(byte[] b, int[] pos) {
        if (pos[0] >= b.length) {
            return null;
        }
        int end = pos[0];
        while (end < b.length && b[end] != '\n') {
            end++;
        }
        String line = new String(b, pos[0], end - pos[0], StandardCharsets.UTF_8);
        pos[0] = end + 1;
        return line;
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
        byte[] bytes = base64 ? Base64.getDecoder().decode(URLDecoder.decode(data.replace("+", "%2B"), StandardCharsets.UTF_8))
                : URLDecoder.decode(data, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8);
        return new ByteArrayEntity(bytes, head.isEmpty() ? ContentType.TEXT_PLAIN : ContentType.parse(head));
    }

    @Override
    public void close() throws IOException {
        EntityUtils.consume(getEntity());
    }
}

/*
 * Presents a local file or a session-resolved resource as a repeatable HTTP entity. Construction
 * resolves the location and then sniffs the first bytes to choose a content type, falling back to
 * the name's extension, while names ending in .gz get a gzip encoding header. getContent opens one
 * stream and reuses it until consumeContent closes and clears it, so the next call reopens from
 * the start. writeTo copies that stream and then consumes it, and the content length is taken from
 * the file or counted from the resource stream, then kept.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Exceptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * An {@link HttpEntity} for REST resources read from a local file or a
 * resource URL.
 * 
 */
class ResourceEntity implements HttpEntity {
    private File file;
    private String resourcePath;
    /**
     * -1 means not yet known; getContentLength and writeTo fill it in and later calls reuse it.
     */
    private long length = -1;

    protected Header contentType = null;

    protected Header contentEncoding = null;

    /**
     * One shared header instance, returned for every name ending in .gz.
     */
    private static final Header gzipEncodingHeader = new BasicHeader("Content-Encoding", "gzip");

    protected ResourceEntity() {
    }

    ResourceEntity(File file) throws IOException {
        this.file = file;
        resourcePath = null;
        init(file.getName());
    }

    ResourceEntity(RestSession restSession, String resourcePath) throws IOException {

        URI uri;
        try {
            uri = restSession.getResourceURL(resourcePath).toURI();
        } catch (URISyntaxException e1) {
            throw Exceptions.uriSyntaxException(e1);
        }

        // A file: URI is read straight from disk; any other scheme keeps resourcePath so
        // openStream fetches through RestSession.
        if ("file".equals(uri.getScheme())) {
            this.file = new File(uri.getSchemeSpecificPart());
            this.resourcePath = null;
        } else {
            this.file = null;
            this.resourcePath = resourcePath;
        }
        // The full URI string is passed, so extension detection works from its last '.'.
        init(uri.toString());
    }

    protected void init(String resName) throws IOException {
        this.contentType = detectContentType(resName);
        this.contentEncoding = detectContentEncoding(resName);
    }

    File getFile() {
        return file;
    }

    protected Header detectContentType(String resName) throws IOException {
        InputStream in = null;
        try {

            in = (new BufferedInputStream(getStream()));
            // The two-byte mark lets reset() put back both sniffed bytes, so a GZIPInputStream
            // wrapped afterwards sees the complete gzip header.
            in.mark(2);
            int b = in.read();
            // 0x1f 0x8b is the gzip magic number; if the second byte differs, reset() rewinds and
            // the next read returns 0x1f again.
            if (0x1f == b) {
                int b2 = in.read() & 0xff;
                in.reset();
                if (0x8b == b2) {
                    in = new GZIPInputStream(in);
                }
                b = in.read();
            }

            // Checks at most six bytes (i = 0 to 5): the first '<' gives XML, '{' or '[' gives
            // JSON, and other bytes such as spaces are skipped, so "  {" is JSON at i = 2 while a
            // '{' as the seventh byte is never seen.
            for (int i = 0; (i <= 5) && (b != -1); i++) {
                switch (b) {
                case '<':
                    return StringUtils.XML_CONTENT_TYPE;

                case '{':
                case '[':
                    return StringUtils.JSON_CONTENT_TYPE;
                }

                b = in.read();
            }

        } finally {
            StringUtils.closeQuietly(in);
        }

        if (resName == null) {
            return StringUtils.DEFAULT_CONTENT_TYPE;
        }

        // For example "data.json.gz" becomes "data.json" and the extension "json"; a name with no
        // '.' makes lastIndexOf return -1, so the whole name is treated as the extension.
        if (resName.endsWith(".gz")) {
            resName = resName.substring(0, resName.length() - 3);
        }
        String ext = resName.substring(resName.lastIndexOf('.') + 1);
        switch (ext) {
        case "xml":
            return StringUtils.XML_CONTENT_TYPE;

        case "yaml":
            return StringUtils.YAML_CONTENT_TYPE;

        case "json":
        case "rest": //$NON-NLS-1$
            return StringUtils.JSON_CONTENT_TYPE;

        case "csv":
            return StringUtils.CSV_CONTENT_TYPE;

        default:
            return StringUtils.DEFAULT_CONTENT_TYPE;
        }
    }

    /**
     * Tries a jar URL connection with caching off; any exception, including the cast failing for a
     * non-jar URL, falls back to openStream.
     */
    private InputStream getStream() throws IOException {
        try {
            URL url = RestSession.getResourceURL(null, null, resourcePath);
            if (url != null) {
                JarURLConnection conn = (JarURLConnection) url.openConnection();
                if (null != conn) {
                    conn.setUseCaches(false);
                    return conn.getInputStream();
                }
            }
        } catch (Exception e) {
            // skip
        }
        return openStream();
    }

    protected Header detectContentEncoding(String resName) {
        return ((resName != null) && resName.endsWith(".gz")) ? gzipEncodingHeader : null;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        if (length != -1) {
            return length;
        }

        if (file != null) {
            length = file.length();
            return length;
        }

        // Counts the bytes by summing skip results until skip returns 0 or less; a null stream
        // leaves the stored length at 0.
        length = 0;

        InputStream in = RestSession.getResourceStream(null, null, resourcePath);
        if (in != null) {
            while (true) {
                long skipped;
                try {
                    skipped = in.skip(Long.MAX_VALUE);
                } catch (IOException e) {
                    throw Exceptions.ioException(e);
                }
                if (skipped <= 0) {
                    StringUtils.closeQuietly(in);
                    break;
                }
                length += skipped;
            }
        }

        return length;
    }

    @Override
    public Header getContentType() {
        return contentType;
    }

    @Override
    public Header getContentEncoding() {
        return contentEncoding;
    }

    protected InputStream openStream() throws IOException {
        if (file == null) {
            return RestSession.getResourceStream(null, null, resourcePath);
        }
        return new FileInputStream(this.file);
    }

    InputStream content = null;

    @Override
    public final InputStream getContent() throws IOException {
        // The same stream is returned on every call until consumeContent clears it, so callers
        // share its read position.
        if (this.content == null) {
            this.content = getStream();
        }
        return this.content;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {

        InputStream is = getContent();

        // The buffer is BUFFER_SIZE, or the known length if smaller; a length of 500 gives a
        // 500-byte buffer, and a length of 0 returns before any read and without consuming the
        // content.
        long todo = CachedResponseStream.BUFFER_SIZE;
        if ((this.length == -1) && (this.file != null)) {
            this.length = this.file.length();
        }

        if (this.length > -1) {
            todo = Math.min(todo, this.length);
        }
        if (todo == 0)
            return;
        byte[] buffer = new byte[(int) todo];
        int l;
        try {
            do {
                l = is.read(buffer);
                if (l > 0)
                    out.write(buffer, 0, l);
            } while (l > 0);
        } finally {
            // Closing and clearing the content here lets a later getContent reopen from the start,
            // which keeps the entity repeatable.
            consumeContent();
        }
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public void consumeContent() throws IOException {
        StringUtils.closeQuietly(this.content); // Close the stream
        this.content = null;
    }
}

/*
 * Presents a local file or a named resource as a repeatable HttpEntity. A constructor keeps a
 * File, or keeps the resource name when its URL is not a file: URL, and init then infers the
 * content type from the leading bytes or the name's extension, and gzip encoding from the name.
 * getContent opens one stream and returns that same stream until consumeContent closes it, which
 * writeTo does when it finishes; openRawStream opens a separate stream on every call.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;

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

class ResourceHttpEntity implements HttpEntity {
    private File file;
    private String resource;
    /**
     * Stays -1 until measured by getContentLength or writeTo.
     */
    private long length = -1;
    protected Header contentType = null;
    protected Header contentEncoding = null;
    private static final Header GZIP_ENCODING = new BasicHeader("Content-Encoding", "gzip");

    protected ResourceHttpEntity() {}

    ResourceHttpEntity(File cacheFile) throws IOException {
        this.file = cacheFile;
        this.resource = null;
        // Content type and encoding are inferred from the file's name only, not its full path.
        init(cacheFile.getName());
    }

    ResourceHttpEntity(AbstractPhoenixSession session, String resource) throws IOException {
        URI resourceUri;
        try {
            resourceUri = session.getResourceURL(resource).toURI();
        } catch (URISyntaxException e) {
            throw PhoenixErrorFactory.createError(e);
        }

        // file: URLs are kept as a File, which getFile exposes to CachedResponseStream; any other
        // scheme is kept by resource name.
        if ("file".equals(resourceUri.getScheme())) {
            this.file = new File(resourceUri.getSchemeSpecificPart());
            this.resource = null;
        } else {
            this.file = null;
            this.resource = resource;
        }

        init(resourceUri.toString());
    }

    protected void init(String key) throws IOException {
        this.contentType = detectContentType(key);
        this.contentEncoding = detectContentEncoding(key);
    }

    File getFile() { return this.file; }

    protected Header detectContentType(String key) throws IOException {
        InputStream stream = null;

        try {
            stream = new BufferedInputStream(getStream());
            // mark(2) lets up to two bytes be pushed back by reset.
            stream.mark(2);

            // A leading 0x1f may start a gzip header; unwrap the stream if so and read its first byte
            int c = stream.read();
            if (c == 31) {
                int next = stream.read() & 0xFF;
                // Rewinds to the first byte so the GZIPInputStream sees the whole header; if the
                // second byte is not 139, the plain stream simply re-reads the same leading byte.
                stream.reset();

                if (next == 139) {
                    stream = new GZIPInputStream(stream);
                }
                c = stream.read();
            }

            // The first six characters should determine the content type
            for (int i=0; i<=5 && c != -1; i++) {
                switch (c) {
                    case '{':
                    case '[':
                        return StringUtils.JSON;
                    case '<':
                        return StringUtils.XML;
                }
                c = stream.read();
            }
        } finally {
            StringUtils.closeQuietly(stream);
        }

        // A trailing .gz is stripped first, so data.json.gz maps to JSON; a key without a dot is
        // compared as a whole because lastIndexOf returns -1.
        if (key != null) {
            if (key.endsWith(".gz"))
                key = key.substring(0, key.length()-3);
            switch (key.substring(key.lastIndexOf('.') + 1)) {
                case "rest":
                case "json":
                    return StringUtils.JSON;
                case "xml":
                    return StringUtils.XML;
                case "csv":
                    return StringUtils.CSV;
                case "yaml":
                    return StringUtils.YAML;
            }
        }
        return StringUtils.UNKNOWN_TYPE;
    }

    /**
     * Tries a jar connection with caching off first; any failure, including a URL that is not a
     * jar URL, falls back to openRawStream.
     */
    private InputStream getStream() throws IOException {
        try {
            URL url = AbstractPhoenixSession.getResourceURL(null, null, resource);
            if (url != null) {
                JarURLConnection conn = (JarURLConnection)url.openConnection();
                if (null != conn)
                {
                    conn.setUseCaches(false);
                    return conn.getInputStream();
                }
            }
        } catch (Exception e) {}

        return openRawStream();
    }

    protected Header detectContentEncoding(String key) {
        // Encoding comes from the name alone, even when content sniffing found gzip bytes.
        if (key != null && key.endsWith(".gz"))
            return GZIP_ENCODING;
        return null;
    }

    public boolean isRepeatable() { return true; }

    public boolean isChunked() { return false; }

    public long getContentLength() {
        if (length != -1)
            return length;

        // A file is measured once, and the value is stored in length.
        if (file != null)
            return length = file.length();

        // The length of a resource is found by skipping through its stream
        length = 0;
        InputStream in = AbstractPhoenixSession.getResourceStream(null, null, resource);
        if (in != null) {
            while (true) {
                long n;
                try {
                    // skip may return fewer bytes than requested, so counts are added up until
                    // skip returns 0 or less.
                    n = in.skip(Long.MAX_VALUE);
                } catch (IOException e) {
                    throw PhoenixErrorFactory.createError(e);
                }
                if (n <= 0) {
                    StringUtils.closeQuietly(in);
                    break;
                }
                length += n;
            }
        }
        return length;
    }

    public Header getContentType() { return contentType; }

    public Header getContentEncoding() { return contentEncoding; }

    protected InputStream openRawStream() throws IOException {
        if (file == null)
            return AbstractPhoenixSession.getResourceStream(null, null, resource);
        return new FileInputStream(file);
    }

    InputStream cachedContent = null;
    public final InputStream getContent() throws IOException {
        if (cachedContent != null)
            return cachedContent;
        cachedContent = getStream();
        return cachedContent;
    }

    public void writeTo(OutputStream target) throws IOException {
        InputStream in = getContent();
        long defaultBlockSize = 2097152;
        if (length == -1 && file != null)
            length = file.length();
        if (length > -1)
            defaultBlockSize = Math.min(defaultBlockSize, length);
        if (defaultBlockSize == 0)
            return;

        // The buffer is at most 2097152 bytes and no larger than a known length, so a 10-byte file
        // uses a 10-byte buffer; a known length of 0 writes nothing.
        byte[] buf = new byte[(int)defaultBlockSize];
        int r;
        try {
            while ((r = in.read(buf)) > 0) {
                target.write(buf, 0, r);
            }
        } finally {
            consumeContent();
        }
    }

    public boolean isStreaming() { return true; }

    public void consumeContent() throws IOException {
        // The next getContent opens a new stream from the start.
        StringUtils.closeQuietly(cachedContent);
        cachedContent = null;
    }
}

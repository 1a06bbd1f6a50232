/*
 * Holds an HTTP response body so it can be read, copied and read again. loadResponse, also reached
 * through handleResponse, keeps bodies shorter than PAGE_SIZE, or any body when caching is off, in
 * a byte array. Larger bodies with caching on go to a temp CacheFile, optionally AES-encrypted
 * with a random per-instance key, while a file-backed ResourceHttpEntity is used in place. A
 * writable instance can instead be filled through getOutputStream, and closing that stream makes
 * the content readable. The read methods, restart, copy and getBytes all build streams from the
 * same stored bytes, cacheFile or entity, decoding through the ContentEncoding.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.Constants;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.TempFileFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CachedResponseStream extends InputStream implements ResponseHandler<CloseableHttpResponse> {

    private InputStream stream;
    private ContentEncoding encoding;
    /**
     * When true, content larger than PAGE_SIZE goes to cacheFile instead of bytes; loadResponse
     * and BufferingOutputStream clear it again when the content ends up in memory.
     */
    private boolean cached = false;
    private CacheFile cacheFile = null;
    /**
     * Body held in memory; null when the content lives in cacheFile or entity instead.
     */
    private byte[] bytes = null;
    private long length;
    private ResourceHttpEntity entity = null;
    /**
     * Null means no encryption; a zero-length array means encryption is wanted but the key is only
     * generated on the first createCipher call.
     */
    private byte[] cipherKey;
    /**
     * True only until the first read, skip, available, loadResponse, close or output stream close;
     * after that getOutputStream is refused.
     */
    private boolean writable;
    /**
     * 2 MiB (2097152 bytes): the size at which content moves from memory to a file, and the size
     * of the copy buffers.
     */
    static final int PAGE_SIZE = 2*1024*1024;

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String CIPHER_ALGORITHM = "AES";
    private static final int KEY_SIZE = 16;
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";

    /**
     * Main constructor
     */
    public CachedResponseStream(boolean cache, boolean encrypt) {
        if (cache)
            this.cached = true;
        if (encrypt)
            cipherKey = new byte[0];
        else
            cipherKey = null;
        writable = true;
    }

    /**
     * Wraps an already complete body, which is never writable, never cached and not decoded.
     */
    public CachedResponseStream(byte[] response) {
        this.stream = new ByteArrayInputStream(response);
        this.encoding = ContentEncoding.IDENTITY;
        cached = false;
        cacheFile = null;
        this.bytes = response;
        this.length = bytes.length;
        this.cipherKey = null;
        this.writable = false;
    }

    public CachedResponseStream copy() {
        return new CachedResponseStream(this);
    }

    /**
     * Copies field references, so bytes, cacheFile and entity are shared with the source; restart
     * then opens a new stream positioned at the start of the content.
     */
    private CachedResponseStream(CachedResponseStream src) {
        this.encoding = src.encoding;
        this.cached = src.cached;
        this.cacheFile = src.cacheFile;
        this.bytes = src.bytes;
        this.length = src.length;
        this.entity = src.entity;
        this.cipherKey = src.cipherKey;
        this.writable = false;
        restart();
    }

    /**
     * Loads the CachedResponseStream, updates its internal streams and properties accordingly and returns an appropriate
     * CloseableHttpResponse.
     */
    public CloseableHttpResponse loadResponse(HttpResponse httpResponse) throws IOException {

        // Cleared before any content is loaded, so getOutputStream is refused on a loaded
        // response.
        writable = false;
        // Determine Encoding
        encoding = ContentEncoding.fromResponse(httpResponse);

        byte [] preamble = null;
        InputStream is = null;

        // Handle Empty Responses
        if (httpResponse.getEntity() == null)
            preamble = Constants.EMPTY_BYTES;

            // Handle ResourceHttpEntities
        else if (httpResponse.getEntity() instanceof ResourceHttpEntity
                && ((ResourceHttpEntity)httpResponse.getEntity()).getFile() != null) {
            // Only a file-backed entity is used in place; an entity without a file falls to the
            // else branch and is read like any other body.
            entity = (ResourceHttpEntity)httpResponse.getEntity();
        }

        // Read everything up to the first PAGE_SIZE bytes into preamble
        else {
            is = httpResponse.getEntity().getContent();
            // readBytes gets a PAGE_SIZE buffer; the branches below treat a result shorter than
            // PAGE_SIZE as the complete body.
            preamble = StringUtils.readBytes(is, new byte[PAGE_SIZE]);
        }

        // Handle ResourceHttpEntities
        if (entity != null) {
            stream = encoding.getInputStream(entity.getContent());
            cacheFile = new CacheFile(entity.getFile());
            // Forced to true whatever the constructor asked, so getBytes and restart reopen the
            // entity rather than look for bytes.
            cached = true;
            length = cacheFile.length();
        }

        // Handle small streams
        else if (preamble.length < PAGE_SIZE) {
            // Small bodies stay in memory even when caching was requested, so no temp file is made
            // for them.
            cached = false;
            bytes = preamble;
            if (is != null)
                is.close();
        }

        // For uncached streams over PAGE_SIZE in length, read the preamble and input stream directly into bytes
        else if (!cached) {
            // A null buffer reads the rest of the stream in full; a 5 MiB body gives a 2 MiB
            // preamble plus a 3 MiB remainder, joined into one array.
            byte [] remainder = StringUtils.readBytes(is, null);
            StringUtils.closeQuietly(is);
            bytes = new byte[preamble.length+remainder.length];
            System.arraycopy(preamble, 0, bytes, 0, preamble.length);
            System.arraycopy(remainder, 0, bytes, preamble.length, remainder.length);
        }

        // For cached streams over PAGE_SIZE in length, read preamble and input stream to the temp file
        else {
            cacheFile = new CacheFile(TempFileFactory.createTempFile("page"));
            OutputStream os;

            // Try-with-resources closes the cipher stream first, so its final padded block is
            // written before the file stream closes.
            try (OutputStream o = cacheFile.getOutputStream()) {
                try (OutputStream _os = (cipherKey == null) ? o : new CipherOutputStream(o, createCipher(true))) {
                    os = _os;
                    os.write(preamble);
                    byte [] tmpBuf = new byte[PAGE_SIZE];
                    int n = is.read(tmpBuf);
                    // The copy loop stops at the first read that returns 0 or -1.
                    while (n > 0) {
                        os.write(tmpBuf, 0, n);
                        n = is.read(tmpBuf);
                    }
                    StringUtils.closeQuietly(is);
                }
            }

            // This is the length on disk; with encryption, PKCS5 padding makes it larger than the
            // body, e.g. a 3,000,000-byte body is stored as 3,000,016 bytes.
            length = cacheFile.length();

            // Opened with openNow true, so the file counts as in use at once and is not deleted by
            // a release until this stream closes.
            InputStream ds = cacheFile.openInputStream(true);
            if (cipherKey != null)
                ds = new CipherInputStream(ds, createCipher(false));
            stream = encoding.getInputStream(ds);
        }

        // If bytes we got bytes over the wire lets put it in a stream
        if (bytes != null) {
            if (bytes.length > 0) {
                stream = encoding.getInputStream(new ByteArrayInputStream(bytes));
            } else {
                stream = new ByteArrayInputStream(bytes);
            }
            // Raw length before content decoding, so it can differ from the number of bytes that
            // read returns.
            length = bytes.length;
        }

        // The caller must pass a CloseableHttpResponse; any other HttpResponse makes this cast
        // throw ClassCastException.
        return (CloseableHttpResponse)httpResponse;
    }

    public OutputStream getOutputStream() throws IOException {
        // Each new BufferingOutputStream resets bytes to an empty array, discarding whatever an
        // earlier writer buffered in memory.
        if(writable)
            return new BufferingOutputStream();
        throw unreadableError();
    }

    private IOException unreadableError() { return new IOException("Cannot use getOutputStream once read() is called"); }

    /**
     * Specialization of OutputStream that automatically starts writing to a cacheFile once the size exceeds PAGE_SIZE.
     * Once close() is called, the written content becomes readable from the enclosing stream.
     */
    private class BufferingOutputStream extends OutputStream {

        private OutputStream delegate = null;

        /**
         * Starts the enclosing instance from an empty, unencoded body before any write.
         */
        private BufferingOutputStream() {
            bytes = new byte[0];
            encoding = ContentEncoding.IDENTITY;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if(!writable)
                throw unreadableError();

            if (delegate != null) {
                delegate.write(b, off, len);
                return;
            } else {
                int oldLength =  bytes.length;
                // Switches to a temp file when this write would push the buffered total past
                // PAGE_SIZE and caching is on: 2,000,000 buffered bytes plus a 200,000-byte write
                // gives 2,200,000 > 2,097,152, so the buffered bytes and then the new data go to
                // the file.
                if (oldLength + len > PAGE_SIZE && cached) {
                    cacheFile = new CacheFile(TempFileFactory.createTempFile("page"));
                    OutputStream os = cacheFile.getOutputStream();

                    delegate = (cipherKey == null) ? os : new CipherOutputStream(os, createCipher(true));
                    delegate.write(bytes);
                    // A null bytes is how close later tells that the content is in cacheFile.
                    bytes = null;
                    delegate.write(b, off, len);
                } else {
                    // The array grows by exactly len on each write, copying all earlier bytes
                    // every time.
                    bytes = Arrays.copyOf(bytes, oldLength + len);
                    System.arraycopy(b, off, bytes, oldLength, len);
                }
            }
        }

        @Override
        public void write(int b) throws IOException {
            if(!writable)
                throw unreadableError();
            if (delegate != null) {
                delegate.write(b);
            } else {
                // Single-byte writes never switch to the file, so while buffering in memory they
                // can grow bytes past PAGE_SIZE.
                bytes = Arrays.copyOf(bytes, bytes.length + 1);
                bytes[bytes.length-1] = (byte)b;
            }
        }

        @Override
        public void close() throws IOException {
            // A second close does nothing.
            if(!writable)
                return;
            writable = false;
            if (delegate != null) {
                // Closing the delegate writes the final cipher block before the file length is
                // read below.
                delegate.close();
                delegate = null;
            }

            if(bytes == null) {
                length = cacheFile.length();
                // Opened with openNow true, so the file is counted as in use straight away.
                InputStream ds = cacheFile.openInputStream(true);
                if (cipherKey != null)
                    ds = new CipherInputStream(ds, createCipher(false));
                CachedResponseStream.this.stream = encoding.getInputStream(ds);
            } else {
                // The content stayed in memory, so it is treated as uncached even if caching was
                // requested.
                cached = false;
                CachedResponseStream.this.stream = new ByteArrayInputStream(bytes);
                if(bytes.length > 0)
                    CachedResponseStream.this.stream = encoding.getInputStream(CachedResponseStream.this.stream);
                length = bytes.length;
            }
        }   // close
    }

    @Override
    public int read() throws IOException {
        if (stream != null){
            // Any read locks out getOutputStream from then on.
            writable = false;
            return stream.read();
        }
        throw new IOException("Stream closed on read()");
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (stream == null)
            throw new IOException("Stream closed on read(byte[],int,int)");
        if (off < 0 || len < 0 || off + len > b.length)
            throw new IndexOutOfBoundsException();
        if (len == 0)
            return 0;
        writable = false;
        int offOrig = off;
        // Unlike a plain InputStream read, this keeps reading until len bytes are filled or the
        // stream ends: for len 100, reads of 60 then 40 return 100; an end after 60 returns 60; -1
        // comes only when nothing was read.
        while (len > 0) {
            int s = stream.read(b, off, len);
            if (s < 0)
                break;
            off += s;
            len -= s;
        }
        return offOrig==off? -1 : off-offOrig;
    }

    @Override
    public long skip(long n) throws IOException {
        if (stream != null) {
            writable = false;
            return stream.skip(n);
        }
        throw new IOException("Stream closed");
    }

    @Override
    public int available() throws IOException {
        if (stream != null) {
            writable = false;
            return stream.available();
        }
        throw new IOException("Stream closed");
    }

    public boolean isOpen() {
        return stream != null;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            stream.close();
            // With stream null, later reads throw until restart builds a new stream.
            stream = null;
        }
        // Drops the getBytes result so it is rebuilt on the next call.
        materialized = null;
        writable = false;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    public long getLength() {
        return length;
    }

    private byte[] materialized = null;

    /**
     * Returns a byte array of up to the specified size, decrypted and decoded.
     * Returns a zero length array instead of null, if the response cannot be read, or is null itself.
     * Instances may call this repeatedly.
     */
    public byte[] getBytes(int size) {
        // The previous result is reused only when its length equals the requested size.
        if(materialized != null && materialized.length == size)
            return materialized;

        InputStream is = null;
        try {
            materialized = null;
            // Each call opens its own stream from the stored source, so the read position of
            // stream is not moved.
            if (cached) {
                if (cacheFile == null)
                    return Constants.EMPTY_BYTES;
                else if (entity == null) {
                    is = cacheFile.openInputStream(false);
                    if (cipherKey != null)
                        is = new CipherInputStream(is, createCipher(false));
                }
                else {
                    is = entity.openRawStream();
                }
                is = encoding.getInputStream(is);
            } else {
                if (bytes == null)
                    return Constants.EMPTY_BYTES;
                is = encoding.getInputStream(new ByteArrayInputStream(bytes));
            }
            // A size of 0 or less passes a null buffer and reads the whole decoded body; otherwise
            // at most size bytes are read.
            materialized = StringUtils.readBytes(is, (size <= 0)? null : new byte [size]);
        } catch (IOException e) {
            // A read failure gives an empty array instead of an exception, and materialized is
            // left null.
            return Constants.EMPTY_BYTES;
        } finally {
            StringUtils.closeQuietly(is);
        }
        return materialized;
    }

    public String toString() {
        // Renders only the first 1024 decoded bytes.
        return StringUtils.toText(getBytes(1024));
    }

    /**
     * Resets the CachedResponseStream to its original state
     */
    public void restart() {
        // The old stream is closed in finally, only after the new one has been built.
        InputStream oldStream = stream;
        try {
            InputStream is = null;
            if (cached) {
                if (entity != null) {
                    // Closes the entity's shared content stream, so getContent then opens a new
                    // one from the start.
                    entity.consumeContent();
                    is = entity.getContent();
                } else if (cacheFile != null) {
                    is = cacheFile.openInputStream(true);
                    if (cipherKey != null)
                        is = new CipherInputStream(is, createCipher(false));
                }
            } else if (bytes != null) {
                is = new ByteArrayInputStream(bytes);
            }

            // With no stored content an empty stream is used, so reads return -1 rather than
            // throw.
            if (is == null)
                stream = new ByteArrayInputStream(Constants.EMPTY_BYTES);
            else if (encoding == ContentEncoding.IDENTITY)
                stream = is;
            else
                stream = encoding.getInputStream(is);
        } catch (IOException e) {
            throw PhoenixErrorFactory.createError(e);
        } finally {
            StringUtils.closeQuietly(oldStream);
        }
    }

    private Cipher createCipher(boolean forEncryption) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            if (cipherKey.length == 0) {
                // On first use this creates 16 + 16 = 32 random bytes for AES's 16-byte block;
                // bytes 0–15 become the key and 16–31 the IV, and both are reused for every later
                // encrypt and decrypt by this instance.
                cipherKey = new byte [KEY_SIZE+cipher.getBlockSize()];
                SecureRandom.getInstance(RANDOM_ALGORITHM).nextBytes(cipherKey);
            }
            cipher.init(
                    forEncryption? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(cipherKey, 0, KEY_SIZE, CIPHER_ALGORITHM),
                    new IvParameterSpec(cipherKey, KEY_SIZE, cipherKey.length-KEY_SIZE));
            return cipher;
        } catch (Exception e) {
            throw PhoenixErrorFactory.createErrorWithCause(null, e, 9937);
        }
    }

    /**
     * Only file-backed content has a CacheFile whose deletion needs holding off.
     */
    void allocate() {
        if (cached && cacheFile != null)
            cacheFile.allocate();
    }

    void release() {
        if (cached && cacheFile != null)
            cacheFile.release();
    }

    /**
     * Implement the ResponseHandler Interface
     */
    @Override
    public CloseableHttpResponse handleResponse(HttpResponse httpResponse) throws ClientProtocolException, IOException {
        return loadResponse(httpResponse);
    }
}

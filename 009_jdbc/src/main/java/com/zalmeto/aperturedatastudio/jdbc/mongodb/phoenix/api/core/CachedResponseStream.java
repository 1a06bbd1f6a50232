package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Exceptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ByteBufferConstants;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ClientUtils;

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

/**
 * An input stream that is used to capture the raw results of a REST API
 * response and store them for later use. It functions similar to a
 * {@link ByteArrayInputStream} but also has a built-in handler method,
 * {@link #handleResponse(HttpResponse)}, and can also be filled through
 * {@link #getOutputStream()}.
 * <p>
 * It can spill over to a temp file if the page is bigger than
 * {@link #BUFFER_SIZE}.
 */
public class CachedResponseStream extends InputStream implements ResponseHandler<CloseableHttpResponse> {
    private InputStream stream;

    private ContentDecoder decoder;

    /**
     * Flag indicating that the page has been written to disk when true.
     */
    private boolean fileBacked = false;

    private RefCountedFile cacheFile = null;

    /**
     * Pure-memory storage of rest resource. This is null if {@link #fileBacked}
     * is true;
     */
    private byte[] bytes = null;

    private long length;

    private ResourceEntity sourceEntity = null;

    /**
     * A null key means the cache file is plain. An empty array means it is encrypted and the key
     * is generated on first use. Otherwise it holds 16 AES key bytes followed by the IV. Copies
     * share this array so they can decrypt the same file.
     */
    private byte[] key;

    /**
     * True while content may still be written through
     * {@link #getOutputStream()}; cleared once the content is loaded or read.
     */
    private boolean writable;

    /**
     * Buffer used to stream output to disk (if page is too big to fit in
     * memory). 2MB
     */
    static final int BUFFER_SIZE = 1 << 21;
    private static final String CIPHER_TRANSFORM = "AES/CBC/PKCS5Padding";
    private static final String CIPHER_ALGORITHM = "AES";
    private static final int AES_KEY_LENGTH = 16;
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";

    /**
     * Create stream that can be written to, with an optional spill-over file if
     * over 2 megs. May ask for an encrypted cache file.
     *
     * @param fileBacked
     *            Flag to indicate whether to attempt to create file-backed
     *            storage if page is over 2MB
     * @param encrypted
     *            Flag to indicate whether the cache file is encrypted
     */
    public CachedResponseStream(boolean fileBacked, boolean encrypted) {
        // In-memory page unless it's too big for heap, but ONLY if told to
        // make it file-backed.
        if (fileBacked) {
            this.fileBacked = true;
        }

        if (encrypted) {
            key = new byte[0]; // filled in lazily if needed.
        } else {
            key = null;
        }

        writable = true;
    }

    /**
     * Create readable-only pre-populated stream from cached byte[] array.
     *
     * @param bytes
     *            Contents of the stream.
     */
    public CachedResponseStream(byte[] bytes) {
        this.stream = new ByteArrayInputStream(bytes);
        this.decoder = ContentDecoder.IDENTITY;
        this.fileBacked = false;
        this.cacheFile = null;
        this.bytes = bytes;
        this.length = this.bytes.length;
        this.key = null;
        this.writable = false;
    }

    /**
     * Make a copy of this stream, which can share the same cached
     * {@link #cacheFile} object, and return a newly created readable stream. By
     * default, {@link #bytes} and {@link #cacheFile} are shared between the two
     * streams.
     */
    public CachedResponseStream copy() {
        return new CachedResponseStream(this);
    }

    /**
     * A copy shares bytes, cacheFile and key but gets its own stream, positioned at the start by
     * rewind(). It is never writable.
     */
    private CachedResponseStream(CachedResponseStream source) {
        // copy variables
        this.decoder = source.decoder;
        this.fileBacked = source.fileBacked;
        this.cacheFile = source.cacheFile;
        this.bytes = source.bytes;
        this.length = source.length;
        this.sourceEntity = source.sourceEntity;
        this.key = source.key;
        this.writable = false;
        rewind();
    }

    /**
     * Load page from the HTTP response, storing it to disk if necessary.
     * Resulting stream can be iterated by the user but will automatically be
     * decoded if necessary.
     * <p>
     * <b>Note</b>: Fetches entire contents of HttpResponse in memory if page is
     * not too big. Then, if page is too big and the stream is file-backed, it
     * will store the page to temp file.
     *
     * @param response
     *            Http response to get stream data from.
     * @return The input response for chaining/method matching.
     * @throws IOException
     *             Something about reading the response or closing the underlying
     *             stream.
     */
    public CloseableHttpResponse loadResponse(HttpResponse response) throws IOException {
        // Cleared first so getOutputStream() cannot be used after a response has been loaded.
        this.writable = false;
        this.decoder = ContentDecoder.forResponse(response);
        byte[] hdr;
        InputStream in = null;
        if (response.getEntity() == null) {
            hdr = ByteBufferConstants.EMPTY_BYTE_ARRAY;
        } else if (response.getEntity() instanceof ResourceEntity
                && ((ResourceEntity) response.getEntity()).getFile() != null) {
            // A local file entity is read in place. A null hdr marks this branch, so the size
            // checks below are skipped.
            this.sourceEntity = (ResourceEntity) response.getEntity();
            hdr = null;
        } else {
            in = response.getEntity().getContent();
            byte[] buf = new byte[BUFFER_SIZE];
            // At most BUFFER_SIZE bytes are read here. A result shorter than BUFFER_SIZE is taken
            // to be the whole body.
            try {
                hdr = StringUtils.readBytes(in, buf);
            } catch (IOException e) {
                StringUtils.closeQuietly(in);
                throw e;
            }
        }

        if (this.sourceEntity != null) {
            this.stream = this.decoder.decode(this.sourceEntity.getContent());
            this.cacheFile = new RefCountedFile(this.sourceEntity.getFile());
            this.fileBacked = true;
            this.length = this.cacheFile.length();
        } else if (hdr.length < BUFFER_SIZE) {
            this.fileBacked = false;
            this.bytes = hdr;
            if (in != null)
                in.close();
        } else if (!this.fileBacked) {
            byte[] mem;
            try {
                mem = StringUtils.readBytes(in, null);
            } finally {
                StringUtils.closeQuietly(in);
                in = null;
            }
            this.bytes = new byte[hdr.length + mem.length];
            System.arraycopy(hdr, 0, this.bytes, 0, hdr.length);
            System.arraycopy(mem, 0, this.bytes, hdr.length, mem.length);
        } else {
            // The raw, still-encoded response is written to disk, encrypted when a key is set.
            // Decoding happens only when the file is read back.
            try {
                this.cacheFile = new RefCountedFile(ClientUtils.createTempFile("page"));

                try (OutputStream cacheOut = this.cacheFile.getOutputStream()) {
                    // output is encrypted when key is not null
                    try (OutputStream out = (this.key == null) ? cacheOut
                            : new CipherOutputStream(cacheOut, createCipher(true))) {
                        // don't forget to write out first few bytes
                        out.write(hdr);

                        // Write out the remaining stream
                        byte[] buf = new byte[BUFFER_SIZE];
                        for (int rl = in.read(buf); rl > 0; rl = in.read(buf)) {
                            out.write(buf, 0, rl);
                        }
                    }
                }
            } finally {
                // Close the input stream.
                StringUtils.closeQuietly(in);
            }

            // The length is the on-disk size, which is encrypted and still encoded, not the
            // decoded byte count.
            this.length = this.cacheFile.length();
            // Opened eagerly so the reference count is held for as long as this stream is reading.
            InputStream cacheIn = this.cacheFile.openInputStream(true);
            if (this.key != null) {
                Cipher cipher = createCipher(false);
                cacheIn = new CipherInputStream(cacheIn, cipher);
            }

            this.stream = this.decoder.decode(cacheIn);
        }

        // An empty body bypasses the decoder, so no decoder is ever given zero bytes.
        if (this.bytes != null) {
            if (this.bytes.length > 0) {
                this.stream = this.decoder.decode(new ByteArrayInputStream(this.bytes));
            } else {
                this.stream = new ByteArrayInputStream(this.bytes);
            }
            this.length = this.bytes.length;
        }

        return (CloseableHttpResponse) response;
    }

    /**
     * Get a writable output stream, which can only be used ONCE and must be
     * closed to clear the <code>writable</code> flag.
     *
     * @throws IOException
     *             If the stream has already been partially read
     */
    public OutputStream getOutputStream() throws IOException {
        if (this.writable) {
            return new BufferingOutputStream();
        }
        throw writeAfterReadException();
    }

    private IOException writeAfterReadException() {
        return new IOException("Cannot use getOutputStream once read() is called");
    }

    @Override
    public int read() throws IOException {
        if (this.stream == null) {
            throw new IOException("Stream closed on read()");
        }
        this.writable = false;
        return this.stream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int offset, int len) throws IOException {
        if (this.stream == null) {
            throw new IOException("Stream closed on read(byte[],int,int)");
        }
        // The offset and length are checked before any read, so the writable flag is not cleared
        // on invalid arguments.
        if ((offset < 0) || (len < 0) || (offset + len > b.length)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }

        this.writable = false;

        int result = 0;

        int l;
        // The loop keeps reading until len is filled or the end is reached, so a short read from a
        // cipher or decoder stream does not return a partial buffer. It returns -1 only when
        // nothing was read.
        do {
            l = this.stream.read(b, offset, len);
            if (l < 0) {
                break;
            }
            offset += l;
            len -= l;
            result += l;
        } while (len > 0);

        return (result == 0) ? -1 : result;
    }

    @Override
    public long skip(long n) throws IOException {
        if (this.stream == null) {
            throw new IOException("Stream closed");
        }
        this.writable = false;
        return this.stream.skip(n);
    }

    @Override
    public int available() throws IOException {
        if (this.stream == null) {
            throw new IOException("Stream closed");
        }
        this.writable = false;
        return this.stream.available();
    }

    /**
     * @return True when the stream has not been closed.
     */
    public boolean isOpen() {
        return this.stream != null;
    }

    @Override
    public void close() throws IOException {
        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
        }

        // Drop the cached copy of the data.
        this.cachedBytes = null;

        this.writable = false;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     *
     * @return The size of the underlying byte[] or the length of the file on
     *         disk that this stream will read.
     */
    public long getLength() {
        return this.length;
    }

    // Keeps a cached copy of the resource data.
    private byte[] cachedBytes = null;

    /**
     * The whole decoded content is read from a fresh stream, independent of the current read
     * position. The result is reused only while sizeHint matches. An IOException yields an empty
     * array, and a sizeHint of zero or less means no initial buffer is supplied.
     */
    public byte[] getBytes(int sizeHint) {
        if ((this.cachedBytes != null) && (this.cachedBytes.length == sizeHint)) {
            return this.cachedBytes;
        }
        InputStream stream = null;
        try {
            this.cachedBytes = null;

            if (this.fileBacked) {
                if (this.cacheFile == null) {
                    return ByteBufferConstants.EMPTY_BYTE_ARRAY;
                }

                if (this.sourceEntity == null) {
                    // Non-eager, so the file is counted only if the stream is actually read.
                    InputStream cacheIn = this.cacheFile.openInputStream(false);
                    if (this.key != null) {
                        Cipher cipher = createCipher(false);
                        cacheIn = new CipherInputStream(cacheIn, cipher);
                    }
                    stream = cacheIn;
                } else {
                    stream = this.sourceEntity.openStream();
                }
                stream = this.decoder.decode(stream);
            } else {
                if (this.bytes == null) {
                    return ByteBufferConstants.EMPTY_BYTE_ARRAY;
                }
                stream = this.decoder.decode(new ByteArrayInputStream(this.bytes));
            }
            this.cachedBytes = StringUtils.readBytes(stream, (sizeHint <= 0) ? null : new byte[sizeHint]);
        } catch (IOException ioe) {
            return ByteBufferConstants.EMPTY_BYTE_ARRAY;
        } finally {
            StringUtils.closeQuietly(stream);
            stream = null;
        }

        return this.cachedBytes;
    }

    @Override
    public String toString() {
        return StringUtils.bytesToString(getBytes(1024));
    }

    public void rewind() {
        // The old stream is closed only after the new one exists. For a cache file, the new eager
        // stream has already raised the count, so the file cannot be deleted between the two.
        InputStream oldStream = this.stream;
        try {
            InputStream in = null;
            if (this.fileBacked) {
                if (this.sourceEntity != null) {
                    this.sourceEntity.consumeContent();
                    // getContent() will create a stream again.
                    in = this.sourceEntity.getContent();
                } else if (this.cacheFile != null) {
                    in = this.cacheFile.openInputStream(true);
                    if (this.key != null) {
                        Cipher cipher = createCipher(false);
                        in = new CipherInputStream(in, cipher);
                    }
                }
            } else if (this.bytes != null) {
                in = new ByteArrayInputStream(this.bytes);
            }

            if (in == null) {
                this.stream = new ByteArrayInputStream(ByteBufferConstants.EMPTY_BYTE_ARRAY);
            } else if (this.decoder == ContentDecoder.IDENTITY) {
                this.stream = in;
            } else {
                this.stream = this.decoder.decode(in);
            }
        } catch (IOException ioe) {
            throw Exceptions.ioException(ioe);
        } finally {
            StringUtils.closeQuietly(oldStream);
            oldStream = null;
        }
    }

    /**
     * Create an initialized cipher object for encrypting or decrypting data
     * to the local cache file. Note that a key will be generated once per
     * stream.
     *
     * @param isEncrypting
     *            Whether to encrypt or decrypt data.
     */
    private Cipher createCipher(boolean isEncrypting) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORM);

            // create a random key/iv
            if (this.key.length == 0) {
                // The key is generated once per stream and is 16 key bytes plus one block of IV.
                // With a 16-byte AES block that is 32 bytes in total.
                this.key = new byte[AES_KEY_LENGTH + cipher.getBlockSize()];

                SecureRandom prng = SecureRandom.getInstance(RANDOM_ALGORITHM);
                prng.nextBytes(this.key);
            }
            // Every call uses the same key and IV, so a decrypting cipher matches the data written
            // by the earlier encrypting one.
            cipher.init(isEncrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(this.key, 0, AES_KEY_LENGTH, CIPHER_ALGORITHM),
                    new IvParameterSpec(this.key, AES_KEY_LENGTH, this.key.length - AES_KEY_LENGTH));

            return cipher;
        } catch (Exception exc) {
            // translate the exception
            throw Exceptions.newException(null, exc, 9937);
        }
    }

    /**
     * If this stream is using a cache file, then set it as cached.
     */
    void markCached() {
        // Only file-backed streams with a RefCountedFile are affected; in-memory streams ignore
        // this call.
        if ((!this.fileBacked) || (this.cacheFile == null)) {
            return;
        }

        this.cacheFile.markCached();
    }

    void release() {
        if ((!this.fileBacked) || (this.cacheFile == null)) {
            return;
        }

        this.cacheFile.release();
    }

    @Override
    public CloseableHttpResponse handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        return loadResponse(response);
    }

    private class BufferingOutputStream extends OutputStream {
        /** Delegate output stream to the cache file, once one is in use */
        private OutputStream delegate = null;

        /**
         * Starting from an empty buffer with the identity decoder means written bytes are stored
         * and later read back exactly as given.
         */
        private BufferingOutputStream() {
            // when writing, it actually buffers the data.
            CachedResponseStream.this.bytes = new byte[0];
            CachedResponseStream.this.decoder = ContentDecoder.IDENTITY;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (!CachedResponseStream.this.writable) {
                throw CachedResponseStream.this.writeAfterReadException();
            }

            if (this.delegate != null) {
                // Cache file is active, so delegate everything to it
                this.delegate.write(b, off, len);
            } else {
                int n = CachedResponseStream.this.bytes.length;

                // File-backed and buffer would exceed BUFFER_SIZE.
                if (((n + len) > BUFFER_SIZE) && CachedResponseStream.this.fileBacked) {
                    CachedResponseStream.this.cacheFile = new RefCountedFile(ClientUtils.createTempFile("page"));

                    OutputStream opt = CachedResponseStream.this.cacheFile.getOutputStream();
                    if (CachedResponseStream.this.key == null) {
                        this.delegate = opt;
                    } else {
                        this.delegate = new CipherOutputStream(opt, createCipher(true));
                    }

                    // first the data buffered so far, then the new data
                    this.delegate.write(CachedResponseStream.this.bytes);
                    // A null bytes field tells close() that the content now lives in the cache
                    // file.
                    CachedResponseStream.this.bytes = null;
                    this.delegate.write(b, off, len);

                } else {
                    // OK to extend memory
                    CachedResponseStream.this.bytes = Arrays.copyOf(CachedResponseStream.this.bytes, n + len);
                    System.arraycopy(b, off, CachedResponseStream.this.bytes, n, len);
                }
            }
        }

        @Override
        public void write(int b) throws IOException {
            if (!CachedResponseStream.this.writable) {
                throw CachedResponseStream.this.writeAfterReadException();
            }

            // single-byte writes never start a cache file
            if (this.delegate != null) {
                this.delegate.write(b);
            } else {
                CachedResponseStream.this.bytes = Arrays.copyOf(CachedResponseStream.this.bytes,
                        CachedResponseStream.this.bytes.length + 1);
                CachedResponseStream.this.bytes[CachedResponseStream.this.bytes.length - 1] = (byte) b;
            }
        }

        @Override
        public void close() throws IOException {
            // safe to call close() multiple times
            if (!CachedResponseStream.this.writable) {
                return;
            }

            // Cleared before anything else so that a repeated close() returns at once and later
            // writes or getOutputStream() calls throw.
            CachedResponseStream.this.writable = false;

            // after writing, readable stream is set
            if (this.delegate != null) {
                // Closing a CipherOutputStream writes the final padded block, so this must happen
                // before the file length is taken and the file is read.
                this.delegate.close();
                this.delegate = null;
            }

            if (CachedResponseStream.this.bytes == null) {
                CachedResponseStream.this.length = CachedResponseStream.this.cacheFile.length();

                InputStream cacheIn = CachedResponseStream.this.cacheFile.openInputStream(true);
                if (CachedResponseStream.this.key != null) {
                    Cipher cipher = createCipher(false);
                    cacheIn = new CipherInputStream(cacheIn, cipher);
                }
                CachedResponseStream.this.stream = CachedResponseStream.this.decoder.decode(cacheIn);
            } else {
                CachedResponseStream.this.fileBacked = false;
                CachedResponseStream.this.stream = new ByteArrayInputStream(CachedResponseStream.this.bytes);
                // An empty buffer is not passed to the decoder, the same as in loadResponse.
                if (CachedResponseStream.this.bytes.length > 0) {
                    CachedResponseStream.this.stream = CachedResponseStream.this.decoder
                            .decode(CachedResponseStream.this.stream);
                }
                CachedResponseStream.this.length = CachedResponseStream.this.bytes.length;
            }
        }
    }

}

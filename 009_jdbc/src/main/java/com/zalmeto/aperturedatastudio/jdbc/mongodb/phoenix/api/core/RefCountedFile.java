package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.Exceptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A "reference-counted" file, which is used to determine when to clean up
 * temporary files that are overflow from the in-memory cache.
 * <p>
 * The file is deleted when no input stream opened through
 * {@link #openInputStream} is still in use and the file is not marked as
 * cached (see {@link CachedResponseStream#markCached} and
 * {@link CachedResponseStream#release}).
 * <p>
 * Implementation is not thread-safe, and it is the responsibility of external
 * code to synchronize calls to {@link #getOutputStream} and
 * {@link #openInputStream}.
 * <p>
 * <b>Note</b>: Because synchronization is not used to guard
 * {@link #activeCount}, it is possible for a file to be deleted before it is
 * actually "unused", resulting in open streams that won't work.
 */
class RefCountedFile {
    private File file;

    RefCountedFile(File file) {
        this.file = file;
    }

    /** Number of references to the file.  When 0, the file can be deleted */
    private int activeCount = 0;

    /**
     * Flag that keeps the file from being deleted while
     * {@code activeCount==0}.
     */
    private boolean cached = false;

    void markCached() {
        cached = true;
    }

    /**
     * Clears the cached flag and deletes the file immediately if no stream currently holds it.
     */
    void release() {
        cached = false;
        deleteIfUnused();
    }

    void touch() {
        // intentionally empty
    }

    /**
     * Deletion failures are logged rather than thrown, so close() and release() never fail because
     * a temp file was left behind.
     */
    private void deleteIfUnused() {
        if ((activeCount == 0) && !cached) {
            try {
                Files.delete(file.toPath());
            } catch (IOException e) {
                Exceptions.logException(null, e, 9504,
                        file.getAbsolutePath());
            }
        }
    }

    @Override
    public String toString() {
        return file.getName() + ((activeCount == 0) ? "" : (" (" + activeCount + " ACTIVE)"))
                + (cached ? " (CACHED)" : "");
    }

    long length() {
        return this.file.length();
    }

    OutputStream getOutputStream() throws FileNotFoundException {
        return new FileOutputStream(file);
    }

    /**
     * Eager streams open and count the file immediately. Non-eager streams only do so on their
     * first read, so a stream that is never read does not hold the file.
     */
    InputStream openInputStream(boolean eager) throws FileNotFoundException {
        return new LazyFileStream(file, eager);
    }

    /**
     * Opens a file stream lazily, meaning that in non-eager mode,
     * {@link #activeCount} will not be incremented until a "read" operation
     * occurs.
     */
    private class LazyFileStream extends InputStream {
        private final File target;
        private FileInputStream fileStream = null;
        private boolean open = true;

        public LazyFileStream(File target, boolean eager) throws FileNotFoundException {
            this.target = target;
            if (eager) {
                ensureOpen();
            }
        }

        private FileInputStream ensureOpen() throws FileNotFoundException {
            if (fileStream == null) {
                fileStream = new FileInputStream(target);
                // Each stream counts at most once, on its first open.
                activeCount++;
            }
            return fileStream;
        }

        @Override
        public void close() throws IOException {
            // The open flag makes close() idempotent, so the count is decremented only once. A
            // lazy stream that was never read still calls deleteIfUnused on close.
            if (open) {
                if (fileStream != null) {
                    fileStream.close();
                    activeCount--;
                }
                deleteIfUnused();
                open = false;
            }
        }

        @Override
        public int read() throws IOException {
            return ensureOpen().read();
        }

        @Override
        public int read(byte b[]) throws IOException {
            return ensureOpen().read(b);
        }

        @Override
        public int read(byte b[], int off, int len) throws IOException {
            return ensureOpen().read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return ensureOpen().skip(n);
        }

        @Override
        public int available() throws IOException {
            return ensureOpen().available();
        }

        @Override
        public synchronized void mark(int readLimit) {
            // noop
        }

        @Override
        public synchronized void reset() throws IOException {
            // Mark and reset are unsupported, so a caller wanting to reread must open a new stream
            // through openInputStream.
            throw new IOException("reset() not supported");
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }

}

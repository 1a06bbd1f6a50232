/*
 * Wraps a temporary file with a count of open read streams and an allocated flag, so the file on
 * disk is removed only once both have dropped away. Each CountedFileInputStream opens its
 * FileInputStream lazily on first use, raising activeCount, and its close lowers the count and
 * then tries deletion. release clears the flag and also tries deletion, so whichever of the two
 * happens last deletes the file. Writers use getOutputStream, which is not counted.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A file for use as a cache, with an active stream counter and a cached flag to help maintain disk hygiene.
 * If the cacheFile is no longer allocated, and no longer has active streams, it is deleted.
 */
class CacheFile {
    private File file;

    CacheFile(File file) { this.file = file; }

    /**
     * Number of CountedFileInputStreams of this file whose underlying FileInputStream is currently
     * open.
     */
    private int activeCount = 0;
    private boolean cached = false;

    void allocate() { cached = true; }
    void release() { cached = false; delete(); }

    void touch() {}

    /**
     * Deletes only when no counted stream is open and the file is not allocated; otherwise it does
     * nothing, and a later close or release tries again.
     */
    private void delete() {
        if (activeCount == 0 && !cached) {
            try {
                Files.delete(file.toPath());
            } catch (IOException e) {
                PhoenixErrorFactory.createErrorWithCauseAndArgs(null, e, 9504, new Object[] { file.getAbsolutePath() });
            }
        }
    }

    @Override
    public String toString() {
        return file.getName()
                + (activeCount == 0 ? "" : " (" + activeCount + " ACTIVE)")
                + (cached ? " (CACHED)" : "");
    }

    long length() { return file.length(); }

    OutputStream getOutputStream() throws FileNotFoundException { return new FileOutputStream(file); }

    InputStream openInputStream(boolean openNow) throws FileNotFoundException { return new CountedFileInputStream(file, openNow); }

    private class CountedFileInputStream extends InputStream {
        private final File cacheFile;
        private FileInputStream fileStream = null;
        /**
         * Guards close, so a second call neither decrements activeCount again nor repeats the
         * deletion attempt.
         */
        private boolean open = true;

        public CountedFileInputStream(File cacheFile, boolean openNow) throws FileNotFoundException {
            this.cacheFile = cacheFile;
            // With openNow false the file is not opened here, so activeCount stays unchanged until
            // the first read, skip or available call.
            if (openNow)
                openFileStream();
        }

        /**
         * Opens the file at most once per stream; later calls return the same FileInputStream, so
         * each CountedFileInputStream adds at most one to activeCount.
         */
        private FileInputStream openFileStream() throws FileNotFoundException {
            if (fileStream == null) {
                fileStream = new FileInputStream(cacheFile);
                ++activeCount;
            }
            return fileStream;
        }

        public void close() throws IOException {
            if (open) {
                if (fileStream != null) {
                    fileStream.close();
                    --activeCount;
                }
                // Runs even if the file was never opened, so a stream created and closed without
                // reading still lets a released file be deleted.
                delete();
                open = false;
            }
        }

        public int read() throws IOException { return openFileStream().read(); }

        public int read(byte[] b) throws IOException { return openFileStream().read(b); }

        public int read(byte[] b, int off, int len) throws IOException { return openFileStream().read(b, off, len); }

        public long skip(long n) throws IOException { return openFileStream().skip(n); }

        public int available() throws IOException { return openFileStream().available(); }

        public synchronized void mark(int readlimit) {}

        public synchronized void reset() throws IOException { throw new IOException("reset() not supported"); }

        public boolean markSupported() { return false; }
    }

}

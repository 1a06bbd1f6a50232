/*
 * Keeps file contents as byte arrays in a per-instance map keyed by the exact file name, so
 * nothing touches the disk and data lasts only as long as the instance. Writes go through
 * EntryWriter, which stores its bytes only when closed, and each read wraps the stored array in a
 * fresh input stream.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class MemoryStore implements FilePersistence {

    /**
     * Holds a file's bytes and the time they were stored, both set once at construction.
     */
    private static class Entry {
        private byte[] bits;
        private long timestamp;

        public Entry(byte[] bytes) {
            bits = bytes;
            timestamp = System.currentTimeMillis();
        }
    }

    private static class EntryWriter extends ByteArrayOutputStream {
        private final Map<String, Entry> entries;
        private final String filename;

        private EntryWriter(MemoryStore manager, String key) {
            entries = manager.entries;
            filename = key;
        }

        @Override
        public void close() throws IOException {
            // Contents become visible only on close; each close replaces the entry with a new copy
            // of the bytes and a fresh timestamp.
            entries.put(filename, new Entry(toByteArray()));
            super.close();
        }
    }

    public static MemoryStore create() {
        return new MemoryStore();
    }

    private Map<String, Entry> entries = new HashMap<>();

    // Methods of FilePersistence interface.

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public boolean isInMemory() {
        return true;
    }

    @Override
    public boolean exists(String filename) {
        return entries.containsKey(filename);
    }

    @Override
    public void createParentDirs(String filename) {
    }

    @Override
    public boolean deleteIfPresent(String filename) {
        // Returns false for a missing name, since nothing was removed.
        Entry e = entries.remove(filename);
        return e != null;
    }

    @Override
    public void renameFile(String oldName, String newName) {
        Entry x = entries.get(oldName);
        entries.remove(oldName);
        entries.put(newName, x);
    }

    @Override
    public boolean copyFile(String fromFile, String toFile, boolean overwrite) {
        Entry dest = entries.get(toFile);
        if (dest != null) {
            if (!overwrite) {
                return false;
            }
            entries.remove(toFile);
        }
        Entry source = entries.get(fromFile);
        // Source and target share one Entry, including its timestamp; writers replace entries
        // rather than changing them, so a later write to either name does not affect the other.
        entries.put(toFile, source);
        return true;
    }

    @Override
    public OutputStream openOutputStream(String filename, int mode) throws IOException {
        // mode is ignored; closing the returned stream is what stores the data under filename.
        return new EntryWriter(this, filename);
    }

    @Override
    public InputStream getInputStream(String filename) throws IOException {
        Entry e = entries.get(filename);
        if (e == null) {
            throw new FileNotFoundException(filename);
        }
        return new ByteArrayInputStream(e.bits);
    }

    @Override
    public long lastModified(String filename) {
        Entry e = entries.get(filename);
        // Returns 0 for a name that is not stored.
        return e == null ? 0 : e.timestamp;
    }

    @Override
    public FileCommit createSyncer(OutputStream stream) throws IOException {
        // Nothing is held on disk, so syncing has nothing to do.
        return new FileCommit() {
            @Override
            public void sync() throws IOException {
            }
        };
    }

    @Override
    public String canonicalPath(String filename) throws IOException {
        return filename;
    }

}

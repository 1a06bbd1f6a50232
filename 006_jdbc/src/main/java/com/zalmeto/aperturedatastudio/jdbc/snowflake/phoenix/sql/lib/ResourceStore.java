/*
 * Serves read-only files from the class path: lookups try this class's own Class.getResource or
 * getResourceAsStream first and then the thread's context class loader. Every operation that would
 * change data does nothing, returns a fixed result, or throws IOException, and lastModified is
 * always 0.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ResourceStore implements FilePersistence {

    public static ResourceStore getInstance() {
        return instance;
    }

    // Methods of FilePersistence interface.

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public boolean isInMemory() {
        return false;
    }

    @Override
    public boolean isWritable() {
        return false;
    }

    @Override
    public boolean exists(String filename) {
        try {
            // Class.getResource resolves a name without a leading '/' relative to this class's
            // package, while the context class loader treats every name as absolute, so the two
            // lookups can find different resources.
            URL url = getClass().getResource(filename);
            if (url == null) {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl != null) {
                    url = cl.getResource(filename);
                }
            }
            return url != null;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void createParentDirs(String filename) {
    }

    @Override
    public boolean deleteIfPresent(String filename) {
        // Reports success without deleting anything.
        return true;
    }

    @Override
    public void renameFile(String oldName, String newName) {
    }

    @Override
    public boolean copyFile(String fromFile, String toFile, boolean overwrite) {
        return false;
    }

    @Override
    public OutputStream openOutputStream(String filename, int mode) throws IOException {
        throw new IOException();
    }

    @Override
    public InputStream getInputStream(String filename) throws IOException {
        InputStream is = null;
        try {

            is = getClass().getResourceAsStream(filename);
            if (is == null) {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl != null) {
                    is = cl.getResourceAsStream(filename);
                }
            }

        } catch (Exception e) {
        }
        // Exceptions during lookup are swallowed above, so every failure surfaces here as
        // FileNotFoundException naming the resource.
        if (is == null) {
            throw new FileNotFoundException(filename);
        }
        return is;
    }

    @Override
    public long lastModified(String filename) {
        return 0;
    }

    @Override
    public String canonicalPath(String filename) throws IOException {
        return filename;
    }

    @Override
    public FileCommit createSyncer(OutputStream stream) throws IOException {
        throw new IOException();
    }

    private static ResourceStore instance = new ResourceStore();

}

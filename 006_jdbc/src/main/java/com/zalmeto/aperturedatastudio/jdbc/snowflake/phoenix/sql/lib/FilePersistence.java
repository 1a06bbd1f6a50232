package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the SQL layer keeps its files: the file system, memory, class-path resources or a
 * database. Names are as the store understands them.
 */
public interface FilePersistence {

    boolean isPersistent();

    boolean isInMemory();

    boolean isWritable();

    boolean exists(String filename);

    void createParentDirs(String filename);

    /** Deletes the file if there is one; true when it is gone afterwards. */
    boolean deleteIfPresent(String filename);

    void renameFile(String oldName, String newName);

    boolean copyFile(String fromFile, String toFile, boolean overwrite);

    /**
     * Opens the file for writing. A negative mode marks a temporary file, a positive one is the
     * size above which the content is stored compressed.
     */
    OutputStream openOutputStream(String filename, int mode) throws IOException;

    /** The file's content, uncompressed when it was stored compressed. */
    InputStream getInputStream(String filename) throws IOException;

    /** The file's bytes as stored; a store that never compresses gives the same as getInputStream. */
    default InputStream openRawInputStream(String filename) throws IOException {
        return getInputStream(filename);
    }

    long lastModified(String filename);

    /** A handle that forces what was written through stream to the storage. */
    FileCommit createSyncer(OutputStream stream) throws IOException;

    String canonicalPath(String filename) throws IOException;
}

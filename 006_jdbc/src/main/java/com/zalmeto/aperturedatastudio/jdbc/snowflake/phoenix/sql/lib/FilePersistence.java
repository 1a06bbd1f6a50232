package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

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

    /** Files in the local file system, which the database locks while it is open. */
    default boolean isFileBased() {
        return isPersistent() && !isInMemory();
    }

    /** Whether the files are on this machine. */
    default boolean isLocal() {
        return isFileBased();
    }

    default boolean delete(String filename) {
        return deleteIfPresent(filename);
    }

    default boolean copy(String fromFile, String toFile, boolean overwrite) {
        return copyFile(fromFile, toFile, overwrite);
    }

    default void move(String fromFile, String toFile) {
        renameFile(fromFile, toFile);
    }

    default OutputStream getOutputStream(String filename, int mode) throws IOException {
        return openOutputStream(filename, mode);
    }

    /**
     * The mode to open a metadata file for writing with: 0, a bare stream, as the metadata
     * writers buffer their output themselves.
     */
    static int getOpenFlags(String filename, ConnectionOptions options) {
        return 0;
    }

    /** The mode to rewrite a metadata file with: a stream buffered in blocks of 16 KB. */
    static int getWriteFlags(String filename, ConnectionOptions options) {
        return 16384;
    }

    default void rename(String oldName, String newName) {
        renameFile(oldName, newName);
    }

    /** Writes out what the store holds of the file; a store that writes on close has nothing to do. */
    default void flushFile(String filename) {
    }

    /** Whether a file can be read and written at any position. */
    default boolean isSeekable() {
        return isFileBased();
    }

    /** Whether the files go away when the store does. */
    default boolean isTemporary() {
        return !isPersistent();
    }

    default String normalizePath(String filename) throws IOException {
        return canonicalPath(filename);
    }

    default FileCommit openCommitHandle(OutputStream stream) throws IOException {
        return createSyncer(stream);
    }

    default long getLastModified(String filename) {
        return lastModified(filename);
    }
}

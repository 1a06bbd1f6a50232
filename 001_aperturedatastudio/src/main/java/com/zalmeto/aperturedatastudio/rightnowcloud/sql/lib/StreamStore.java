package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Named streams where a database keeps its metadata: files, or rows of a JDBC database.
 */
public interface StreamStore {

    /** Completes the writes begun on a stream. */
    interface Committable {
        void commit() throws IOException;
    }

    InputStream openInputStream(String name) throws IOException;

    OutputStream openOutputStream(String name) throws IOException;

    boolean exists(String name) throws IOException;

    void createParentDirs(String name) throws IOException;

    boolean delete(String name) throws IOException;

    void renameElement(String from, String to) throws IOException;

    Committable beginCommit(OutputStream out) throws IOException;

    default InputStream open(String name) throws IOException {
        return openInputStream(name);
    }

    default OutputStream create(String name) throws IOException {
        return openOutputStream(name);
    }

    default OutputStream openOutput(String name) throws IOException {
        return openOutputStream(name);
    }

    default boolean remove(String name) throws IOException {
        return delete(name);
    }
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.LoggerAdapter;

import java.util.logging.Level;

/**
 * How to reach the JDBC database that stores the streams: its JDBC URL, the retries of a
 * failed statement and the sizes of the blob buffers.
 */
public class ConnectionConfig {

    /** Buffers kept for reuse. */
    static final int BLOB_POOL_CAPACITY = 4;

    /** The first size of a buffer; it grows as needed. */
    static final int BLOB_CAPACITY = 64 * 1024;

    /** Times a failed statement is tried again, on a new connection. */
    static final int MAX_RETRIES = 2;

    final String url;
    final LoggerAdapter logger;

    public ConnectionConfig(String url, LoggerAdapter logger) {
        this.url = url;
        this.logger = logger;
        logger.log(Level.CONFIG, "stream store database " + url);
    }

    public int blobPoolCapacity() {
        return BLOB_POOL_CAPACITY;
    }

    public int blobCapacity() {
        return BLOB_CAPACITY;
    }
}

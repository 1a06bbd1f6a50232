package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Buffers of a store kept for reuse: up to poolSize released buffers wait for the next file.
 */
public class BlobPool {

    private final int poolSize;
    private final int bufferSize;
    private final Deque<BlobBuffer> free = new ArrayDeque<BlobBuffer>();

    public BlobPool(int poolSize, int bufferSize) {
        this.poolSize = poolSize;
        this.bufferSize = bufferSize;
    }

    /** An empty buffer. */
    public synchronized BlobBuffer acquire() {
        BlobBuffer blob = free.poll();
        if (blob == null) {
            return new BlobBuffer(bufferSize);
        }
        blob.reset();
        return blob;
    }

    public synchronized void release(BlobBuffer blob) {
        if (blob != null && free.size() < poolSize) {
            free.push(blob);
        }
    }
}

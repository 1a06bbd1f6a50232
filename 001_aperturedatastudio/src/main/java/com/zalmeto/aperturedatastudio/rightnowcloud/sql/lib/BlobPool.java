package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import java.util.ArrayDeque;

/**
 * Blob buffers kept for reuse, up to a number of them.
 */
public class BlobPool {

    private final int capacity;
    private final int blobCapacity;
    private final ArrayDeque<BlobBuffer> free = new ArrayDeque<BlobBuffer>();

    public BlobPool(int capacity, int blobCapacity) {
        this.capacity = capacity;
        this.blobCapacity = blobCapacity;
    }

    public synchronized BlobBuffer acquire() {
        return free.isEmpty() ? new BlobBuffer(blobCapacity) : free.pop();
    }

    public synchronized void release(BlobBuffer buffer) {
        if (buffer != null && free.size() < capacity)
            free.push(buffer);
    }
}

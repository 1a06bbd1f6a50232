package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

/**
 * A cache of a database's schema: the name of the stream it is kept in.
 */
public class CacheEntry {
    static String revision = "$Revision$";

    private final String streamName;

    public CacheEntry(String streamName) {
        this.streamName = streamName;
    }

    public String getStreamName() {
        return streamName;
    }
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.StreamStore;

/**
 * The session's view of its database: the store where the database keeps its
 * configuration and metadata.
 */
public interface SessionContext extends SqlContext {

    StreamStore getStore();

    @Override
    default StreamStore getStreamStore() {
        return getStore();
    }
}

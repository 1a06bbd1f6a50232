package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.StreamStore;

/**
 * What the adapters need of the engine while they run SQL on their own: the
 * store where the database keeps its metadata.
 */
public interface SqlContext {

    StreamStore getStreamStore();
}

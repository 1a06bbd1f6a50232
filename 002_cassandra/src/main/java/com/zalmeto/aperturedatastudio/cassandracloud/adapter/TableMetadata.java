package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata.ResourceWriter;

/**
 * Metadata of one table of the data source.
 */
public abstract class TableMetadata {
    public abstract String getName();

    public abstract ResourceWriter getResourceWriter();
}

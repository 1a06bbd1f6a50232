package com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata;

/**
 * A table as the SQL layer knows it: its metadata reference and its stored resource.
 */
public interface TableInfo {
    ReferenceMetadata getReference();

    Resource getResource();

    interface Resource {
        ResourceWriter getWriter();
    }
}

package com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata;

/**
 * A named metadata object (schema, table or column) within its parent.
 */
public interface ReferenceMetadata {
    String getName();

    /**
     * @return the enclosing object, or null at the top
     */
    ReferenceMetadata getParent();

    /**
     * @return the object this reference stands for
     */
    default Object resolve() {
        return this;
    }
}

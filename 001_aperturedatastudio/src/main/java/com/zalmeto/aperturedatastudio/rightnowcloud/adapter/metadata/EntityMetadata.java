package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

/**
 * An entity (table) as the adapter sees it.
 */
public abstract class EntityMetadata extends MetadataBase {
    static String revision = "$Revision$";

    /** The key columns of the entity, in key order. */
    public abstract ColumnMetadata[] getIndexedColumns();

    /** The schema the entity belongs to. */
    public abstract MetadataBase getOwner();
}

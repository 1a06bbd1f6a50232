package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

/**
 * The map metadata of a schema: its tables, the catalogs of the tables that
 * belong to other schemas and the native metadata it was mapped from.
 */
public interface MapHolder {

    int getCatalogCount();

    MetadataBase getCatalogAt(int index);

    TableMetadata getColumnByName(String name);

    NativeMetadata getNativeMetadata();
}

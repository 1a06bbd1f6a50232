package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

/** A property (column) of a metadata object. */
public interface MetaProperty {
    String getName();

    MetaObject getOwner();
}

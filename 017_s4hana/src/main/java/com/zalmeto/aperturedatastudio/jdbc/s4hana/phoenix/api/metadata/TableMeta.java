package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata;

/** A table as read, owned by the native object it maps. */
public interface TableMeta {
    MetaContainer getOwner();
}

package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.MetaContainer;

/** A metadata object (table): its fields and its relationships to other objects. */
public interface MetaObject {
    String getName();

    int getFieldCount();

    MetaProperty getField(int index);

    int getChildRelationshipCount();

    ChildRelationship getChildRelationship(int index);

    MetaContainer getMetaData();
}

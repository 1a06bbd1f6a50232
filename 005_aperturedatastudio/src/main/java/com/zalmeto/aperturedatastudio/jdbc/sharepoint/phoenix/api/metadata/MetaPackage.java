package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

/** A package (schema) of metadata objects. */
public abstract class MetaPackage {
    public abstract int getObjectCount();

    public abstract MetaObject getMetaObject(int index);

    public abstract MetaObject getMetaObject(String name);
}

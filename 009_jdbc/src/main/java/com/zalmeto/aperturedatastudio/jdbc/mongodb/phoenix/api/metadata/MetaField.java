package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/** A scalar field of a native object. */
public class MetaField extends MetaField2 {

    public MetaField(MetaObject owner, MetaComplexField parentField, String name, MetaPath metaPath) {
        super(owner, parentField, name, metaPath);
    }
}

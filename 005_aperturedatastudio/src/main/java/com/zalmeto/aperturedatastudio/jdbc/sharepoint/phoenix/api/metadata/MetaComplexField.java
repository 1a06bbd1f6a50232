package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

/** A field that holds further fields. */
public interface MetaComplexField extends MetaProperty {
    /** What holds this field directly: its object, or the complex field it is nested in. */
    FieldOwner getContainer();
}

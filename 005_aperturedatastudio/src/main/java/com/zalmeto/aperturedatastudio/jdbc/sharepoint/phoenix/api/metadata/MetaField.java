package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

/** A scalar field of an object. */
public interface MetaField extends MetaProperty {
}

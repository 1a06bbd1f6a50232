package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

/** An owner of metadata fields that can create them. */
public interface MetaOwner extends FieldOwner {
}

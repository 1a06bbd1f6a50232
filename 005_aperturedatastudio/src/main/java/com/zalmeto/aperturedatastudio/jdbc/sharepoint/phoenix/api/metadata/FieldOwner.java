package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

/** What holds fields: an object, or a complex field. */
public interface FieldOwner {
}

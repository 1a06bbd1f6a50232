package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.io;

/** A cursor over the values of one field. */
public interface FieldCursor {
}

package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.metadata;

/** The parent that a complex field is nested in. */
public interface MetaParent {
}

package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata;

/** A column of a native table. */
public interface MetaColumn {
}

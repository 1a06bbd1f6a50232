package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata;

/** Anything that holds meta objects: a schema, or a structured object holding fields. */
public interface MetaContainer {
}

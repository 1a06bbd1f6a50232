package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata;

/** Kinds of meta objects. */
public enum MetaObjectKind {
    /** A user-defined (structured) type. */
    UDT
}

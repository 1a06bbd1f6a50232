package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata;

/** How the fields of a structured object are mapped. */
public enum StructureMode {
    /** Fields become columns of the enclosing table. */
    FLATTEN
}

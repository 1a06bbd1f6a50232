package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.schematool;

/** An entry of the schema tool; metadata passes lists of them through postInitialize. */
public class SchemaToolEntry {
}

package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

/**
 * Whether a table can be written to (TABLE) or only read (VIEW).
 */
public enum TableType
{
    TABLE, VIEW
}

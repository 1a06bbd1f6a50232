package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.metadata;

/**
 * How a list column is shown in SQL: a child table, numbered columns, one row per item, or JSON text.
 */
public enum NormalizeMode
{
    NORMALIZE, FLATTEN, UNWIND, JSONIFY
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

/**
 * How a list is mapped to SQL: as a child table (NORMALIZE), as numbered columns of its parent
 * (FLATTEN), as one row per element (UNWIND) or as one JSON text column (JSONIFY).
 */
public enum TransformMode
{
    NORMALIZE, FLATTEN, UNWIND, JSONIFY
}

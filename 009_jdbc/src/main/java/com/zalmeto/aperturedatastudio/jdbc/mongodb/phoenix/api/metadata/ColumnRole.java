package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/**
 * How a nested field is shown in the relational model: as a child table (NORMALIZE), as columns
 * of its parent (FLATTEN), as one JSON text column (JSONIFY), as one row per array item (UNWIND)
 * or as the raw data (RAWDATA).
 */
public enum ColumnRole {
    NORMALIZE, FLATTEN, JSONIFY, UNWIND, RAWDATA
}

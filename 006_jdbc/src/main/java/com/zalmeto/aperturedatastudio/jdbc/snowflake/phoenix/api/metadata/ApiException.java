package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * A mapping instruction read from the map configuration for one node of the native metadata: a
 * column mapping (ColumnMetadata) or a complex-field context. It carries the id of the context
 * it belongs to and the SQL name the node is mapped to.
 */
public abstract class ApiException {

    /** Id of the context (schema or complex mapping) the instruction belongs to; null for none. */
    String contextId;

    /** The name the node is mapped to in the relational map; null keeps the native name. */
    String mapped;

    public String getContextId() {
        return contextId;
    }

    public String getMapped() {
        return mapped;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

/**
 * The context a metadata request of a connection runs in: the catalog and schema it defaults to.
 * A null context means the connection's own defaults.
 */
public class ConnectionContext {

    private final String catalog;
    private final String schema;

    public ConnectionContext(String catalog, String schema) {
        this.catalog = catalog;
        this.schema = schema;
    }

    public String getCatalog() {
        return catalog;
    }

    public String getSchema() {
        return schema;
    }
}

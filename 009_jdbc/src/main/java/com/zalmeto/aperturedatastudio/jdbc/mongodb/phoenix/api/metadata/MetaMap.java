package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/**
 * The schema map of a connection, built by MetaMapBuilder. Only the members whose types compile
 * today are here; the schemas, tables, relationships and native metadata join with the metadata layer.
 */
public class MetaMap {

    private String name;

    /** The map's name: the primary schema's name after a create or refresh (MetaDatabase). */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

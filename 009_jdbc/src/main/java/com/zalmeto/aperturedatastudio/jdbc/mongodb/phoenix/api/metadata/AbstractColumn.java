package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/**
 * An element of the schema map that is known by its name.
 */
public abstract class AbstractColumn {

    protected String name;

    public String getName() {
        return name;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/** The link from a child object to its parent object, named for the parent's imported key. */
public class MetaParentRelationship {

    private final String name;

    public MetaParentRelationship(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

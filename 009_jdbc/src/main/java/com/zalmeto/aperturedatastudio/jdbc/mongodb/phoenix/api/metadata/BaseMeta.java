package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

/**
 * A mapping instruction read from the map configuration for one node of the native metadata; it
 * carries the SQL name the node is mapped to (null keeps the native name).
 */
public abstract class BaseMeta {

    String mappedName;
}

/*
 * Common type of path elements: each element kind overrides the predicate that identifies it, and
 * index or key throw IllegalArgumentException unless the implementing class supplies them.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.json;

/**
 * JSON path elements
 */
public interface PathElement {
    default boolean isRoot() {
        return false;
    }

    default boolean isIndex() {
        return false;
    }

    default boolean isKey() {
        return false;
    }

    default int index() {
        throw new IllegalArgumentException("Not an index element");
    }

    default String key() {
        throw new IllegalArgumentException("Not an object key");
    }
}

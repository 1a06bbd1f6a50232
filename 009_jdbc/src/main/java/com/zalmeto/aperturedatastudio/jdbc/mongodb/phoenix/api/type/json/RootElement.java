/*
 * Singleton element for the leading '$', shared through ROOT; it carries no key or index and only
 * reports isRoot.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.json;

/**
 * Root object
 */
class RootElement implements PathElement {
    static final RootElement ROOT = new RootElement();

    private RootElement() {
    }

    @Override
    public String toString() {
        return "$";
    }

    @Override
    public boolean isRoot() {
        return true;
    }
}

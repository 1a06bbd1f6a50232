/*
 * Path element for an object key read from '.name' or '."name"'; toString prints it back with a
 * leading dot and no quotes.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.json;

/**
 * Object key element
 */
class KeyElement implements PathElement {
    private final String key;

    KeyElement(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return String.format(".%s", key);
    }

    @Override
    public boolean isKey() {
        return true;
    }

    @Override
    public String key() {
        return key;
    }
}

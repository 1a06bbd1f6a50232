/*
 * Lists where a field comes from; the first four origins count as keys, FIELD and DONT_EVEN_TRY do
 * not.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

enum FieldOrigin {
    PRIMARY(true), INHERITED(true), ADDED(true), APPENDED(true), FIELD(false), DONT_EVEN_TRY(false);

    private boolean key;

    private FieldOrigin(boolean key) {
        this.key = key;
    }

    boolean isKey() {
        return key;
    }
}

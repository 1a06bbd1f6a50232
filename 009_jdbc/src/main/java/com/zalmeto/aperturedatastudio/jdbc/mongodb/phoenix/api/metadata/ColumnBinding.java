/*
 * Holds two column metadata objects, a source and a field, as a final pair fixed at construction
 * and returned unchanged by the getters.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

public class ColumnBinding {
    static String footprint = "$Revision$";
    private final ColumnMetadata2 source;
    private final ColumnMetadata2 field;
    public ColumnBinding(ColumnMetadata2 source, ColumnMetadata2 field) {
        this.source = source;
        this.field = field;
    }
    public ColumnMetadata2 getField() {
        return field;
    }
    public ColumnMetadata2 getSource() {
        return source;
    }
}

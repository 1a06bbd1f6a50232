/*
 * Exposes a record's name, its field count, and each field by ordinal.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

public interface RecordSchema {

    int getFieldCount();
    
    SchemaField getField(int ordinal);

    String getName();
}

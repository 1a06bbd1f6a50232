/*
 * Describes a named row layout whose fields are looked up by index.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

/**
 * Expose row meta information
 * 
 */
public interface RowMeta {

    int getFieldCount();
    
    FieldMeta getFieldMeta(int index);

    String getName();

}

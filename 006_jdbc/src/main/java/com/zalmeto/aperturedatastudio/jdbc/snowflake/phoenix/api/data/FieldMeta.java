/*
 * Describes one field of a row by index and name and links it to the MetaPath of its column.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;

/**
 * Expose field meta information
 * 
 */
public interface FieldMeta {

    int getIndex();

    String getName();
    
    MetaPath getColumnMeta();
}

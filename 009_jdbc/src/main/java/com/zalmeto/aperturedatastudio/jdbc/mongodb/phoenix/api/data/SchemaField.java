/*
 * Describes one schema field by name, primary-key ordinal and MetaPath.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;

public interface SchemaField {

    int getPrimaryKeyOrdinal();

    String getName();

    MetaPath getMetaPath();
}

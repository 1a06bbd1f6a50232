/*
 * Declares the abstract base for table metadata, requiring each subclass to give an object name,
 * its catalog and a column's index by name.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * Common base for table metadata objects
 */
public abstract class AbstractMetaObject extends BaseMetadata
{
    static String footprint = "$Revision$";

	public abstract String getObjectName();

	public abstract NativeMetaDatabase getCatalog();

	public abstract int getColumnIndex(String column) throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
}

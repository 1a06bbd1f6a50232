package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/** Base class for named sets of columns */
public abstract class MetaColumnSet extends AbstractColumn {
	/**
	 * Subclasses resolve column names to numbers and expose their native name and native metadata.
	 */
	static String footprint = "$Revision$";

	/** Get the number of this column */
	public abstract int getColumnNumber(String columnName)
			throws SqlException;

	/** Get the native name */
	public abstract String getNativeName();

	/** Get the native meta data */
	public abstract AbstractNativeMetaData getMetaNative();
}

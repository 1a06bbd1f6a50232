package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.MetaPath;

/**
 * The driver-specific description of a column.
 */
public interface ColumnContext {
	String getName();

	MetaPath getMetaPath();
}

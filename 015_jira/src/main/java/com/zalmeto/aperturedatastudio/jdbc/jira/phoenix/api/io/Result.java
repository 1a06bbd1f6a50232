/*
 * Gives access to one result: counts of fields, batch and parameters, per-column metadata and
 * values, and further results reached by id as cursors or metadata-only results. getObject returns
 * a column's value as stored, while getTypedValue takes the DataType wanted.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException2;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ResultMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

/**
 * A Result Object giving access to its fields, cursors, meta results and metadata.
 */

public interface Result {
	String footprint = "$Revision$";

	int getFieldCount();

	int getBatchSize();

	int getParameterCount();

	ResultCursor getCursor(int id) throws ApiException2;

	MetaResult getMetaResult(int id) throws ApiException2;

	ColumnMeta getColumnMeta(int columnIndex);

	ResultMetadata getResultMeta();

	Object getObject(int columnIndex) throws ApiException2;

	Object getTypedValue(int col, DataType type) throws ApiException2;
}

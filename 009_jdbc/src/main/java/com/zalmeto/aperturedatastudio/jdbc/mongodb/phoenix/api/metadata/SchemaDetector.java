package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolColumn;

/**
 * Shared interface for detecting full hierarchies of metadata for a collection
 * of tables.
 */
public interface SchemaDetector {
	/**
	 * Attempt to describe the overall schema.
	 *
	 * @return list of schemas present
	 */
	ArrayList<SchemaInfo> detectSchemas();

	/**
	 * For the specified parent, find child tables.
	 *
	 * @return A list with table information for all tables in the specified schema.
	 */
	ArrayList<TableInfo> detectTables(SchemaInfo schema);

	/**
	 * For the specified parent, find child columns.
	 *
	 * @return A list of column information for all columns in the specified table.
	 */
	ArrayList<SchemaToolColumn> detectColumns(TableInfo tableInfo);
}

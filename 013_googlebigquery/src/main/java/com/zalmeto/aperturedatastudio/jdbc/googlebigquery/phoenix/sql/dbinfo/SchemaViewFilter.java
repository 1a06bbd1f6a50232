package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.dbinfo;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.Schema;

/**
 * Applies the "SchemaView" option: 0 shows every schema, 1 only native schemas, 2 only
 * non-native schemas.
 */
public class SchemaViewFilter {
	public static boolean isExcluded(int view, Schema schema) {
		switch (view) {
			case 1:
				return !schema.isNative();
			case 2:
				return schema.isNative();
			default:
				return false;
		}
	}
}

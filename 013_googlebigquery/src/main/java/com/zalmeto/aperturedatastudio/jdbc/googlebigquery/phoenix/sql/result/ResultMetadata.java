package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.result;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.sql.types.NativeType;

/**
 * Describes the columns of a result.
 */
public class ResultMetadata {
	/**
	 * Column names and types by position.
	 */
	public static class Columns {
		public final String[] columnNames;
		public final NativeType[] columnTypes;

		public Columns(String[] columnNames, NativeType[] columnTypes) {
			this.columnNames = columnNames;
			this.columnTypes = columnTypes;
		}

		public int getColumnCount() {
			return columnNames.length;
		}
	}

	public final Columns columnInfo;

	public ResultMetadata(String[] columnNames, NativeType[] columnTypes) {
		this.columnInfo = new Columns(columnNames, columnTypes);
	}
}

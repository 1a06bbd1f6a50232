/*
 * Reads tabular data one row at a time. The indexed getters describe each field, next() advances
 * and reports whether a row exists, and getObject reads the current row.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.SqlException;

public interface FieldReader {

	String footprint = "$Revision$";

	int getFieldCount();

	int getType(int i);

	int getDisplaySize(int i);

	int getPrecision(int i);

	int getScale(int i);

	String getName(int i);

	int isNullable(int c);

	boolean next() throws SqlException;

	Object getObject(int i) throws SqlException;

	void close() throws SqlException;

	int getRowCount();

}

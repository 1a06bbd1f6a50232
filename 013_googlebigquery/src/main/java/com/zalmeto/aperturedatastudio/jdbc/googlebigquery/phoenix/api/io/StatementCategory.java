package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io;

/**
 * Kinds of SQL statement.
 */
public enum StatementCategory {
	QUERY, DML, DDL
}

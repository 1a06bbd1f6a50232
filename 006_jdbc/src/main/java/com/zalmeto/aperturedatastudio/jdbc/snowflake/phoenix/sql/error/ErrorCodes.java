package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error;

/**
 * The error codes of the SQL layer. It derives from HSQLDB and uses HSQLDB's numbering, so the codes
 * are HSQLDB's own.
 */
public interface ErrorCodes extends org.hsqldb.error.ErrorCode {
}

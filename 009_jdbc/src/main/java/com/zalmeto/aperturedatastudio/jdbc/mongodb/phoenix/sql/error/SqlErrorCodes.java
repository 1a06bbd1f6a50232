package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error;

/**
 * The error codes of the SQL layer. It derives from HSQLDB and keeps HSQLDB's numbering, so the
 * codes are HSQLDB's own.
 */
public interface SqlErrorCodes extends org.hsqldb.error.ErrorCode {
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.error;

/**
 * Error codes of the SQL engine; the driver's codes in ErrorCodes extend these.
 */
public interface SqlErrorCodes
{
}

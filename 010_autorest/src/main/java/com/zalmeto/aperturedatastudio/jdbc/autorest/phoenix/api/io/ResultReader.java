package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.io;

/**
 * Reads the rows of one query result for the SQL engine.
 */
public abstract class ResultReader
{
}

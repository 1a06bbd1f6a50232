package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

/**
 * Something that carries table definitions a request handler checks before it sends a request:
 * how many tables are defined for it.
 */
public interface TableDefinitions
{
	int getTableCount();
}

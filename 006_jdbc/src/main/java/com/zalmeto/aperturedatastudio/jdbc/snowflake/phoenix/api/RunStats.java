package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

/**
 * The row window of one request to a service, as handed to the request handler: the first row
 * asked for and how many rows are asked for.
 */
public interface RunStats
{
	int offset();
	int count();
}

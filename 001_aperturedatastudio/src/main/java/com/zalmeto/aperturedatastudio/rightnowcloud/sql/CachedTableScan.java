package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/**
 * The scan that loads a cache: it reads the service's rows of a cloud table so that the cache
 * strategy can store them in the table's local rows.
 */
public class CachedTableScan extends CloudTableScan
{
	CachedTableScan(BaseStatement statement, String alias)
	{
		super(statement, alias, false);
	}
}

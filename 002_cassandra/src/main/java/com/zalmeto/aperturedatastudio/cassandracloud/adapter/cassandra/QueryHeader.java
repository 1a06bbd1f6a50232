package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

/**
 * The OFFSET and LIMIT of a query; a limit of 0 means no limit.
 */
public class QueryHeader
{
	private final int offset;
	private final int limit;

	public QueryHeader(int offset, int limit)
	{
		this.offset = offset;
		this.limit = limit;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLimit()
	{
		return limit;
	}
}

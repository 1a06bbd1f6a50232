package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ReadAheadTask;

/**
 * A read-ahead task that fetches one page of a paged result. PagedResultReader queues these and
 * asks the last one queued whether it is the first page of its request.
 */
public abstract class PageTask extends ReadAheadTask
{
	protected PageTask(AbstractPhoenixSession session, PagedResultReader resultSet)
	{
		super(session, resultSet);
	}

	/** Whether this is the first page of its request. */
	public abstract boolean first();
}

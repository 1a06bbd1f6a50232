package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

/** A row change queued under a transaction until commit: an insert or a delete. */
public class PendingRequest
{
	final boolean insert;
	final BaseStatement table;
	final QueryArgs args;
	final long txId;

	PendingRequest(boolean insert, BaseStatement table, QueryArgs args, long txId)
	{
		this.insert = insert;
		this.table = table;
		this.args = args;
		this.txId = txId;
	}

	/** Applies the change. */
	void commit() throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException
	{
		if (insert)
			table.executeNow(args);
		else
			table.rejectDeferred(args);
	}
}

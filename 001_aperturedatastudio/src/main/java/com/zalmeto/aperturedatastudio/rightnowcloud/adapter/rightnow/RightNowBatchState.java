/*
 * Holds the bookkeeping for one batch read: the table and its index range, the column being read,
 * item counters and two BatchItem arrays. All of it is plain public or package state, shared by
 * whatever code drives the batch. allocateItems must run after itemCount is set, because it sizes
 * both arrays from that count.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata.RightNowFieldMetadata;

public class RightNowBatchState
{
	static String revision = "$Revision$";

	public static final int STATE_READY		= 1;
	public static final int STATE_RUNNING	= 2;
	public static final int STATE_FINISHED	= 3;

	public static final int STATUS_NONE		    = 0;
	public static final int STATUS_PENDING	    = 1;
	public static final int STATUS_COMPLETE	    = 2;


	/**
	 * The cast binds to 1 before the division, so this is about 0.333 rather than the integer
	 * result 0.
	 */
	public static final double LOAD_FACTOR = (double) 1/3;

	public String tableName 				= null;
	public int startIndex 				= -1;
	public int endIndex 				= -1;

	String columnName 			= null;
	String alias 				= null;

	int keyIndex 		= -1;
	boolean isLast = false;

	String prefix 				= "";
	boolean isNullable			= false;
	String label 				= null;

	int itemCount = 0;
	int itemsRead = 0;

	BatchItem[] items = null;
	int writeIndex = 0;

	BatchItem[] pendingItems = null;

	boolean isDirty = false;

	int sequence = 0;
	boolean isClosed = false;
	int pageSize = 0;

	int statesPendingCount;

	public static final int MAX_ITEMS = 1000;


	/**
	 * Fills items with new BatchItem objects but leaves every pendingItems slot null. An itemCount
	 * of 0 gives empty arrays, and a negative count throws NegativeArraySizeException.
	 */
	public void allocateItems()
	{
		this.items =  new BatchItem[this.itemCount];
		for (int i = 0; i < this.itemCount; i++)
			this.items[i] = new BatchItem();

		this.pendingItems = new BatchItem[this.itemCount];

	}

	boolean isPartial = false;
	/** The smaller page size used once the service refused a page as too costly; 0 until then. */
	int status = 0;

	public class BatchItem
	{
		public int columnIndex;
		public String columnLabel;
		public RightNowFieldMetadata metadataColumn;

		public long startOffset = 0;
		public long endOffset = 0;

		public int flags = 0;

		 long bytesRead = 0;
		 long bytesTotal = 0;
		long lastPosition = -1;
		public int priority = 3;
		/** Rows read, the most to read and the last ID read of the item's range. */
		public int fetched = 0;
		public int limit = 0;
		public long lastId = -1;
	}


}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql.persist;

/** Storage figures of a table whose rows are kept by the engine. */
public class PersistedTable
{
	private final String name;
	private final long rowCount;
	private final long cacheUsed;
	private long reads;
	private long writes;

	public PersistedTable(String name, long rowCount, long cacheUsed)
	{
		this.name = name;
		this.rowCount = rowCount;
		this.cacheUsed = cacheUsed;
	}

	public String getName() { return name; }
	public long getRowCount() { return rowCount; }
	/** Rows are held in memory: no file, so file and free size are 0. */
	public long getFileSize() { return 0; }
	public long getFreeSize() { return 0; }
	public long getCacheSize() { return rowCount; }
	public long getCacheUsed() { return cacheUsed; }
	public long getReadCount() { return reads; }
	public long getWriteCount() { return writes; }
	public void countRead() { reads++; }
	public void countWrite() { writes++; }
}

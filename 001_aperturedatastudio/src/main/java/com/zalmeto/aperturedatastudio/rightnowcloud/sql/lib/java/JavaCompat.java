package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.java;

/**
 * Asks the VM to collect garbage every so many statements, so that the rows released by large
 * results do not pile up; a new transaction starts the count again.
 */
public class JavaCompat
{
	private static final int INTERVAL = 10000;
	private static int count;

	public static synchronized void initialize()
	{
		if (++count >= INTERVAL)
		{
			count = 0;
			System.gc();
		}
	}

	public static synchronized void reset()
	{
		count = 0;
	}
}

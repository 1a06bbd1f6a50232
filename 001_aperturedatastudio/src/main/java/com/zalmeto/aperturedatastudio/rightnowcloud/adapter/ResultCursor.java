package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

/**
 * Data source that can be scrolled sequentially with advance().
 *
 * @$Revision$
 */
public interface ResultCursor
	extends DataSource
{
	/**
	 * Fields declared in an interface are implicitly public static final, so this is a constant.
	 * Every cursor also exposes DataSource's counts and accessors.
	 */
	static String revision = "$Revision$";

	/**
	 * Advances the cursor. Returns TRUE if an entry is available to process,
	 * else returns FALSE.
	 *
	 * @return TRUE to continue processing
	 * @throws SchemaException protocol exceptions
	 */

	boolean advance()
		throws SchemaException;

	/**
	 * Closes this resource, relinquishing any underlying resources.
	 *
	 * @throws SchemaException is the resource does not close for any reason.
	 */

	void close()
		throws SchemaException;

	/**
	 * Checks to see if the current value is SQL "NULL".
	 *
	 * @return TRUE if the column value is NULL
	 */
	boolean isNull()
		throws SchemaException;

	/**
	 * Returns the size of this data source.
	 *
	 * @return Size of this data source
	 */
	long getSize()
		throws SchemaException;
}

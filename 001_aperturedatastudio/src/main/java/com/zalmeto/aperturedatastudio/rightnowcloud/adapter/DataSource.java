package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataAttribute;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.MetaDataObject;

/**
 *
 * Super-interface for column and row sets
 *
 * @$Revision$
 */
public interface DataSource {
	/**
	 * Implicitly public static final, as in every interface.
	 */
	static String revision = "$Revision$";

	/**
	 * Returns the number rows
	 *
	 * @return Returns the number rows
	 */
	int getRowCount();

	/**
	 *
	 * Returns the number of fields
	 *
	 * @return Returns the number of fields
	 */
	int getFieldCount();

	/**
	 * Reported separately from getRowCount, so the two values need not match.
	 */
	int getCapacity();

	/**
	 * Both row accessors take an offset and may throw SchemaException, unlike the count and
	 * metadata getters.
	 */
	ResultCursor getRowCursor(int offset)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

	/**
	 * Returns a row source at the offset
	 *
	 * @return row source at the offset
	 * @throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException
	 */
	RowSource getRowSource(int offset)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

	MetaDataAttribute getColumnSet(int i);

	MetaDataObject getSpan();

	Object getValue(int fieldIndex)
	throws com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
}

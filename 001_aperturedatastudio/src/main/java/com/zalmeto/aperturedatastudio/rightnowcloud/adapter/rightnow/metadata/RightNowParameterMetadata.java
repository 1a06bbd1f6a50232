package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ColumnMeta;

/*******************************************************************************
* Class that represents query where parameter belonging to a RightNow SOAP query metadata.
 *******************************************************************************/
public class RightNowParameterMetadata extends ColumnMeta {
	/** Static revision flag */
	private static String revision = "$Revision$";

	/**
	 * Instantiates a new right now parameter metadata.
	 *
	 * @param name the name
	 * @param javaType the java type
	 */
	public RightNowParameterMetadata(String name, int javaType) {
		this.name = name;
		// The java type code is kept in the inherited precision field.
		this.precision = javaType;
	}

	/**
	 * Sets the length.
	 *
	 * @param length the new length
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * Sets the offset.
	 *
	 * @param offset the new offset
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Gets the name for a field at a position.
	 *
	 * @param pos the pos
	 * @return the name at
	 */
	@Override
	public String getNameAt(int pos) {
		// No per-position names exist, so every position yields null.
		return null;
	}

	/**
	 * Gets the precision.
	 *
	 * @return always zero
	 */
	@Override
	public int getPrecision() {
		// Always zero, whatever java type was stored at construction.
		return 0;
	}
}

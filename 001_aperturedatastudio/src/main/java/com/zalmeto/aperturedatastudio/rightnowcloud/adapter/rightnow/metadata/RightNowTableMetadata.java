package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.metadata;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ProcedureMetadata;

/**
 * The Class RightNowTableMetadata.
 */
public class RightNowTableMetadata extends ProcedureMetadata {
	/** Static revision flag */
	private static String revision = "$Revision$";

	/** The key. */
	private Long key;

	/**
	 * Instantiates a new right now table metadata.
	 *
	 * @param queryName the query name
	 * @param columns the columns
	 */
	public RightNowTableMetadata(String queryName, RightNowParameterMetadata[] columns) {
		// The name is set directly, while the columns go through the base setter. The key stays
		// null until setKey is called.
		this.name = queryName;
		super.setColumns(columns);
	}

	/**
	 * Sets the key.
	 *
	 * @param key the new key
	 */
	public void setKey(Long key) {
		this.key = key;
	}

	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public Long getKey() {
		return key;
	}

}

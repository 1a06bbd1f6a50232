/*
 * Adds to DataSource one accessor that returns ReverseRelationship metadata for this source.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata.ReverseRelationship;

/**
 * Row data source view.
 * @$Revision$
 */

public interface RowSource extends DataSource {
	static String revision = "$Revision$";

	ReverseRelationship getMetadata();

}

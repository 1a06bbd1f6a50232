package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ResultMetadata;

/**
 * A Result Object that represents meta data result.<br>
 *
 */

public interface MetaResult extends Result {

	/**
	 * Interface constants are implicitly public static final and are shared by every implementer.
	 */
	String footprint = "$Revision$";
	
/**
 * get Meta-Data for ResultSet.
 *
 * @return Result meta data
 */
	
	ResultMetadata getMetaData();

}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * 
 * 	The constants in MetadataLimits place constraints on the
 *	use of metadata.
 */
public class MetadataLimits extends XmlWriterBase {
	@SuppressWarnings("unused")
	static String footprint = "$Revision$";
	
	/**
	 * The maximum number of key parts.
	 */
	public static final int MAX_KEY_PARTS = 2;						
	

}

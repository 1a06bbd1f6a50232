package com.zalmeto.aperturedatastudio.jdbc.db2.util;

/**
 *	Interface for driver classes in charge of 
 *	streaming strings
 */
public interface UtilStringStream 
{
	static final String revisionTag = "$Revision$";
	
	
	/**
	 *	method for streaming a string, encoded by the given converter
	 */


    public void writeString(java.lang.String source, CharConverter dest) throws Exception;

}

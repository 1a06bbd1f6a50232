package com.zalmeto.aperturedatastudio.jdbc.informix.util;

/**
 *	Interface for Informix JDBC driver classes in charge of 
 *	streaming strings
 */
public interface UtilStringStream 
{
	static final String revisionTag = "$Revision$";
	
	
	/**
	 *	method for streaming a string
	 */


    public void writeString(java.lang.String source, StringSink dest) throws Exception;

}

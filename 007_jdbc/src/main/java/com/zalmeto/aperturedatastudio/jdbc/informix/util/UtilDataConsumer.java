package com.zalmeto.aperturedatastudio.jdbc.informix.util;

/**
 *	Interface for Informix JDBC driver classes in charge of 
 *	collecting bytes.
 */
public interface UtilDataConsumer 
{
	static final String revisionTag = "$Revision$";

	/**
	 * 	Write one byte
	 */
	
	public void putByte(byte variable) throws ProtocolException;
	
	
	/**
	 * 	Write some bytes
	 */
	
	public void putBytes( byte vector[], int offset, int len)
			throws ProtocolException;


	/**
	 * 	Flush the current segment
	 */
	
	public void flushSegment() throws ProtocolException;


	/**
	 * 	Obtain the number of bytes collected
	 */
	
	public int getDataCount() throws ProtocolException;
	
	
	/**
	 * 	Write a length
	 */
	
	public void putLength(int aInt) throws ProtocolException;

}

package com.zalmeto.aperturedatastudio.jdbc.informix.util;

/**
 *	Interface for Informix JDBC driver classes in charge of 
 *	producing bytes.<p><i>Note: There is no getDataLength() 
 *	method!</i>
 */
public interface UtilDataProvider 
{
	static final String revisionTag = "$Revision$";

	/**
	 * 	Read one byte
	 */
	
	public byte readByte() throws ProtocolException;
	
	
	/**
	 * 	Read some bytes
	 */

	public int readBytes(byte vector[], int offset, int len)
			throws ProtocolException;
	
	
	/**
	 * 	Skip the current segment
	 */
	
	public void skipSegment() throws ProtocolException;	
	
	
	/**
	 * 	Flush the input
	 */
	
	public void flushInput() throws ProtocolException;
	
	
	/**
	 * 	Checks if more data
	 */
	public boolean hasMoreData();
	
	
	/**
	 * 	Reset the provider
	 */
	public void reset();

}

package com.zalmeto.aperturedatastudio.jdbc.informix.util;

/** An interface for the Informix JDBC driver classes
 *  in charge of searching bytes and chars
 */
public interface UtilSearchStrategy {

	static final String revisionTag = "$Revision$";
	
	
	/**	method for searching some bytes from
	 *	a initial offset
	 *	@param corpus - the bytes to search in
	 *	@param motif - the bytes to search for
	 *	@param fromIndex - initial offset
	 *	@return the index where the searched bytes were found
	 */
	
	public int indexOfBytes(byte[] corpus, 
			byte[] motif, int fromIndex) throws ProtocolException;

	
	/**	method for searching some chars from
	 *	a initial offset
	 *	@param corpus - the chars to search in
	 *	@param motif - the chars to search for
	 *	@param fromIndex - initial offset
	 *	@return the index where the searched chars were found
	 */
	
	public int indexOfChars(char[] corpus,
			char[] motif, int fromIndex) throws ProtocolException;
	
}

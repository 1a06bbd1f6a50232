package com.zalmeto.aperturedatastudio.jdbc.informix.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 *	Interface for Informix JDBC driver cipher classes
 */
public interface UtilCipher 
{
	static final String revisionTag = "$Revision$";

	
	/**
	 * 	method for finishing encryption
	 */
	
	public byte[] finishEncrypt(byte plainChunk[]) throws ProtocolException;
	
	
	/**
	 * 	method for encrypting data
	 * @param plainChunk the chunk of plain text that needs to be encrypted
	 * @param offset     the offset in plainChunk where to start
	 * @param length     the number of bytes to encrypt
	 * @param state      the encryption state
	 */
	
	public byte[] encryptBlock(byte plainChunk[], int
			offset, int length, int state[]) throws ProtocolException;
	
	
	/**
	 * 	method for decrypting data
	 * @param cipherChunk the chunk of encrypted text that needs to be decrypted
	 * @param offset     the offset in cipherChunk where to start
	 * @param length     the number of bytes to decrypt
	 * @param state      the encryption state
	 */

	
	public byte[] decryptBlock(byte cipherChunk[],
			int offset, int length, int state[]) throws ProtocolException;
	
	/**
	 * 	method for finishing decryption
	 */
	
	public byte[] finishDecrypt(byte cipherChunk[]) throws ProtocolException;
	
	
	/**
	 * 	method for encrypting a whole chunk of data
	 * @param plainChunk the chunk of plain text that needs to be encrypted
	 * @param offset     the offset in plainChunk where to start
	 * @param length     the number of bytes to encrypt
	 * @param state      the encryption state
	 */
	
	public byte[] encryptChunk(byte plainChunk[], int offset,
			int length, int state[]) throws ProtocolException;
	
	
	/**
	 * 	method for decrypting a whole chunk of data
	 * @param cipherChunk the chunk of encrypted text that needs to be decrypted
	 * @param offset     the offset in cipherChunk where to start
	 * @param length     the number of bytes to decrypt
	 * @param state      the encryption state
	 */

	
	public byte[] decryptChunk(byte cipherChunk[], int offset,
			int length, int state[]) throws ProtocolException;
	
	
	/**
	 * 	method for encrypting data from an input stream into an output stream
	 * 
	 *  @return the number of bytes encrypted
	 */
	
	public int encryptStream(InputStream aInputStream, int aLength,
			OutputStream aOutputStream) throws ProtocolException;
	
	
	/**
	 * 	method for decrypting data from an input stream into an output stream
	 * 
	 *  @return the number of bytes decrypted
	 */

	public int decryptStream(InputStream aInputStream, int aLength,
			OutputStream aOutputStream) throws ProtocolException;
	

	/**
	 * 	method for wiping the encryption key
	 */

	public void wipeKey(byte encryptionKey[]);
	
}

package com.zalmeto.aperturedatastudio.jdbc.dynamics365.snoop;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The SnoopOutputStream acts as a filter which provides monitoring control over
 * the associated OutputStream.
 */

class SnoopOutputStream extends OutputStream
{
	/**
	 *  Source control revision marker
	 **/
	private static String footprint = "$Revision$";
	
	private SnoopConnection monitor;
	private byte[] singleByte = new byte[1];

	/**
	 * Constructs a SnoopOutputStream
	 */
	SnoopOutputStream(SnoopConnection monitor)
	{
		this.monitor = monitor;		  
	}



	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException 
	{
		// Only the low 8 bits are written, as with OutputStream.write(int).
		singleByte[0] = (byte) b;
		
		// Code 1 marks outbound data; bytes are traced before the write, so they appear even if
		// the write then fails.
		monitor.trace(1, singleByte, 0, 1);
		monitor.output.write(b);
	}



	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException 
	{
		monitor.trace(1, b, off, len);
		monitor.output.write(b, off, len);
	}


	/* (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException
	{
		// Delegates so each byte is traced once, not once per overload.
		write(b, 0, b.length);
	}



	/* (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException 
	{
		monitor.output.flush();
	}



	/* (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException
	{
		monitor.output.close();
	}

}

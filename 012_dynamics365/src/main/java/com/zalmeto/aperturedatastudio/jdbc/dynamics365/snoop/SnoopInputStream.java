package com.zalmeto.aperturedatastudio.jdbc.dynamics365.snoop;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SnoopInputStream acts as a filter which provides monitoring control over
 * the associated InputStream.
 */

class SnoopInputStream extends InputStream
{
	/**
	 *  Source control revision marker
	 **/
	private static String footprint = "$Revision$";
	
	private SnoopConnection monitor; 
	private int readCount = 0;
	private byte[] singleByte = new byte[1];

	/**
	 * Constructs a SnoopInputStream
	 */
	SnoopInputStream(SnoopConnection monitor)
	{
		this.monitor = monitor;
	}



	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException 
	{
		// The monitor is told about every read before the underlying stream is touched.
		monitor.prepareRead();
		int readValue = monitor.input.read();
		
		// End of stream is passed through without being traced.
		if (readValue == -1) return -1;
		singleByte[0] = (byte) readValue;
		// Code 2 marks inbound data; the caller still gets the unsigned 0-255 value, not the
		// narrowed byte.
		monitor.trace(2, singleByte, 0, 1);
		return readValue;
	}


	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException 
	{
		monitor.prepareRead();
		
		int bytesRead = monitor.input.read(b, off, len);
		// Only the bytes actually read are traced, not the full requested length.
		if (bytesRead  == -1) return -1;
		monitor.trace(2, b, off, bytesRead);
		return bytesRead;
	}


	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[])
	 */
	public int read(byte[] b) throws IOException 
	{
		// Routed through the three-argument read so the bytes are traced exactly once.
		return read(b, 0, b.length);
	}



	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException 
	{
		return monitor.input.available();
	}



	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	public void mark(int readlimit) 
	{
		monitor.input.mark(readlimit);
	}


	/* (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	public boolean markSupported() 
	{
		return monitor.input.markSupported();
	}


	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	public void reset() throws IOException 
	{
		monitor.input.reset();
	}



	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	public long skip(long n) throws IOException 
	{
		return monitor.input.skip(n);
	}



	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException
	{
		monitor.input.close();
	}

}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.snoop;

import java.io.IOException;
import java.io.InputStream;

/**
 * A wrapper class that snoops raw data flowing through an input stream.
 */
class SnoopInputStream extends InputStream
    {
    /** Version stamp */
    private static String footprint = "$Revision$";

    /** Reference to facade object that controls snoop settings. */
    private SnoopSession snoop;

    private int readCount = 0;

    /**
     * One reused buffer lets single-byte reads go through snoopBytes without allocating. It also
     * means one instance should not be read from two threads at once.
     */
    private byte[] singleByte = new byte[1];

    /**
     * Construct a SnoopInputStream for use by a SnoopSession
     *
     * @param snoop  The SnoopSession that created this SnoopInputStream
     */
    SnoopInputStream(SnoopSession snoop)
        {
        this.snoop = snoop;
        }

    /**
     * Read a single byte from stream
     *
     * @throws IOException   if an I/O error occurs.
     * @see    java.io.InputStream#read() InputStream.read
     */
    @Override
    public int read() throws IOException
        {
        // beforeRead runs on every call, including one that ends up at end of stream.
        snoop.beforeRead();

        int newByte = snoop.input.read();

        // End of stream is passed back without being snooped.
        if (newByte == -1)
            {
            return -1;
            }

        // And set the byte for the data buffer.
        singleByte[0] = (byte) newByte;

        // Snoop the input stream if we should.
        snoop.snoopBytes(2, singleByte, 0, 1);

        // Input is snooped with direction code 2; output uses 1.
        return newByte;
        }

    /**
     * Read into a byte array from stream
     *
     * @param b       array of bytes
     * @param off     start offset in the data array
     * @param len     number of bytes to read
     *
     * @throws IOException   if an I/O error occurs.
     * @see    java.io.InputStream#read(byte[], int, int) InputStream.read
     */
    @Override
    public int read(byte b[], int off, int len) throws IOException
        {
        snoop.beforeRead();

        // Only the bytes actually read are snooped. That can be fewer than len, or zero when len
        // is 0.
        int bytesRead = snoop.input.read(b, off, len);

        if (bytesRead == -1)
            {
            return -1;
            }

        // Snoop the input stream if we should.
        snoop.snoopBytes(2, b, off, bytesRead);

        // Input is snooped with direction code 2; output uses 1.
        return bytesRead;
        }

    /**
     * Read into a byte array from stream
     *
     * @param b       array of bytes
     *
     * @throws IOException   if an I/O error occurs.
     * @see    java.io.InputStream#read(byte[]) InputStream.read
     */
    @Override
    public int read(byte b[]) throws IOException
        {
        // Goes through the three-argument read so the data is snooped exactly once. A null array
        // throws NullPointerException.
        return this.read(b, 0, b.length);
        }

    /**
     * Get number of bytes available from stream
     *
     * @return the number of bytes available from stream
     *
     * @throws IOException   if an I/O error occurs.
     * @see    java.io.InputStream#available() InputStream.available
     */
    @Override
    public int available() throws IOException
        {
        // Passed straight through; neither beforeRead nor snoopBytes is called.
        return snoop.input.available();
        }
    
    /** Mark */
    @Override
    public void mark(int readLimit)
        {
    	snoop.input.mark(readLimit);
        }
    
    /** Mark supported */
    @Override
    public boolean markSupported()
        {
    	return snoop.input.markSupported();
        }

    /** Reset */
    @Override
    public void reset() throws IOException
        {
        snoop.input.reset();
        }

    /**
     * Skip bytes of input
     *
     * @param n       number of bytes to skip
     *
     * @return actual number of bytes skipped
     *
     * @throws IOException   if an I/O error occurs.
     * @see    java.io.InputStream#skip(long) InputStream.skip
     */
    @Override
    public long skip(long n) throws IOException 
        {
        // Skipped bytes never reach snoopBytes, so they are missing from the trace.
        return snoop.input.skip(n);
        }

    /** 
     * Close input stream
     *
     * @see    java.io.InputStream#close() InputStream.close
     */
    @Override
    public void close() throws IOException  
        {
        snoop.input.close();
        }

    }

package com.zalmeto.aperturedatastudio.jdbc.mongodb.snoop;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A wrapper class that snoops raw data flowing through an output stream.
 */
class SnoopOutputStream extends OutputStream
   {
   /** Version stamp */
   @SuppressWarnings("unused")
   private static String footprint = "$Revision$";

   /** Reference to facade object that controls snoop settings. */
   private SnoopSession snoop;

   /**
    * One reused buffer lets single-byte writes be snooped without allocating. It also means one
    * instance should not be written to from two threads at once.
    */
   private byte[] singleByte = new byte[1];

   /**
    * Construct a SnoopOutputStream for use by a SnoopSession
    *
    * @param snoop  The SnoopSession that created this SnoopOutputStream
    */
   SnoopOutputStream(final SnoopSession snoop)
      {
      this.snoop = snoop;
      }

   /**
    * Write a single byte.
    *
    * @throws IOException   if an I/O error occurs.
    * @see    java.io.OutputStream#write(int) OutputStream.write
    */
   @Override
   public void write(final int value)
   throws IOException
      {
      // Wrap the singular byte in a single item array that we'll hand off to snoop.
      singleByte[0] = (byte)value;

      // Snoop the output stream if we should.
      snoop.snoopBytes(1, singleByte, 0, 1);

      // Data is snooped before it is written, so the trace shows it even if the write then throws.
      snoop.output.write(value);
      }

   /**
    * Write bytes from an array.
    *
    * @param value   byte array to write from
    * @param off     the offset in the byte array to start at.
    * @param len     the number of bytes to write.
    *
    * @throws IOException   if an I/O error occurs.
    * @see    java.io.OutputStream#write(byte[], int, int) OutputStream.write
    */
   @Override
   public void write(final byte[] value, final int off, final int len)
   throws IOException
      {
      // Snoop the output stream if we should.
      snoop.snoopBytes(1, value, off, len);

      // Data is snooped before it is written, so the trace shows it even if the write then throws.
      snoop.output.write(value, off, len);
      }

   /**
    * Write bytes from an array.
    *
    * @param value   byte array to write from
    *
    * @throws IOException   if an I/O error occurs.
    * @see    java.io.OutputStream#write(byte[]) OutputStream.write
    */
   @Override
   public void write(final byte[] value)
   throws IOException
      {
      // Goes through the three-argument write so the data is snooped once, not twice. A null array
      // throws NullPointerException.
      this.write(value, 0, value.length);
      }

   /**
    * Flush a write to stream.
    *
    * @throws IOException   if an I/O error occurs.
    * @see    java.io.OutputStream#flush() OutputStream.flush
    */
   @Override
   public void flush()
   throws IOException
      {
      // Flush and close are passed straight through and leave nothing in the trace.
      snoop.output.flush();
      }

   /**
    * Close output stream.
    *
    * @throws IOException   if an I/O error occurs.
    * @see    java.io.OutputStream#close() OutputStream.close
    */
   @Override
   public void close()
   throws IOException
      {
      snoop.output.close();
      }
   }

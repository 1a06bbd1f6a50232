/*
 * Reads chars stored two bytes each from a RandomAccessFile, starting at fileOffset, and counts
 * position in bytes against length, which is therefore a byte count. The seek happens only while
 * position is 0. close, check, mark and reset do nothing, and mark is reported unsupported.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.SQLException;

class RandomAccessFileReader extends Reader implements ReaderCheckable
{
  private static String footprint = "$Revision$";
  RandomAccessFile file;
  long length;
  long position;
  long fileOffset;

  protected RandomAccessFileReader(RandomAccessFile file,long offset,long length)
  {
    this.file = file;
    this.fileOffset = offset;
    this.length = length;
    this.position = 0;
  }

  public int available() throws IOException
  { return (int)(length-position); }

  public void close() throws IOException
  { }

  public void check() throws SQLException
  { }

  public synchronized void mark(int readlimit) { }
  
  public boolean markSupported()
  { return false; }

  public int read() throws IOException
  {
    int ret;
    if (this.position==0)
      file.seek(fileOffset);
    if (this.position==length)
      ret = -1;
    else {
      ret = file.readChar();
      // each char takes two bytes in the file
      position += 2;
      }
    return ret;
  }

  public int read(char[] data,int offset,int len) throws IOException
  {
    int i=0;
    int b=0;

    // When read() returns -1, the i-- cancels the loop's i++, so i ends as the number of chars
    // stored. Reading zero chars returns -1.
    for (i=0;i<len && b>-1; i++)
    {
      b = read();
      if (b != -1)
        data[i + offset] = (char)b;
      else
        i--;
    }
    return i==0 ? -1 : i;
  }

  public synchronized void reset() throws IOException
  { }
}

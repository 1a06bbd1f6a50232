/*
 * Builds outgoing DRDA request bytes in a growable byte array and sends them over the connection's
 * socket. Callers open each 6-byte packet header with beginPacket and each object header with
 * reserveLength, append values through the write methods, then close each one with
 * writeChunkedLength or endLengthPrefixed, which move back to the saved offset and patch in the
 * length. When a length exceeds 32767 they insert extra length bytes. position is the write cursor
 * and dataLength is the count that flush sends. Some writers add to dataLength unconditionally and
 * others only raise it to position, so only the second kind may be used while position is moved
 * back for patching. Strings go through a CharConverter, streams and readers are staged through a
 * shared read buffer or a temp buffer, and a packet's payload can be compressed in place before
 * flush sends everything and resets both counters.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ProtocolTrace;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.UtilTempBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.sql.SQLException;

public class DrdaWriter
{
  private static String footprint = "$Revision$";
  public Socket socket;
  public OutputStream outputStream;

  /**
   * Holds the request being built. Bytes [0, dataLength) are what flush sends, and ensureCapacity
   * replaces the array with a larger copy when it runs short.
   */
  public byte[] buffer;
  /**
   * Staging area for compressDataAt when compressed output may exceed 32767 bytes. It is
   * reallocated only when it is smaller than dataLength + 32000.
   */
  private byte[] scratchBuffer;
  /**
   * Next write offset. The patching methods set it to an earlier header offset and restore it to
   * the end afterwards.
   */
  public int position;
  /**
   * Number of valid bytes in buffer, which is usually the highest offset written so far.
   */
  public int dataLength;
  /**
   * Rounding unit for buffer growth. It doubles after every growth, so successive reallocations
   * get larger.
   */
  private int growSize;

  public static final int MAX_LENGTH = 2147483647;

  public DrdaConnection connection;

  protected CharConverter charConverter;

  /**
   * Shared 16384-byte staging array for stream copies and for fillBytes. fillBytes overwrites it,
   * so its contents never outlive a single call.
   */
  protected byte[] readBuffer;
  /**
   * One-element out-parameter for CharConverter.toBytes. Element 0 receives the number of valid
   * bytes, which can be fewer than the returned array's length.
   */
  private int[] lengthHolder;
  /**
   * Created on first use by the reader methods when the converter is not fixed-width. It is
   * truncated after each use and released by close.
   */
  private UtilTempBuffer tempBuffer;
  /**
   * Hands the byte limit to the anonymous stream returned by openOutputStream, which copies it
   * into its own field when it is created.
   */
  private int streamLimit;

  /**
   * Takes its socket from the connection and starts with a 4096-byte buffer that grows as needed.
   */
  public DrdaWriter(DrdaConnection paramConnection, CharConverter paramCharConverter)
  {
    this.connection = paramConnection;
    this.charConverter = paramCharConverter;
    this.socket = this.connection.getSocket();
    this.readBuffer = new byte[16384];
    this.lengthHolder = new int[1];
    this.position = 0;
    this.dataLength = 0;
    this.growSize = 4096;

    this.buffer = new byte[this.growSize];

    try
    {
      this.outputStream = this.socket.getOutputStream();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Replaces the socket and its output stream but leaves the buffer alone, so anything still
   * buffered goes out on the new socket at the next flush.
   */
  public void setSocket(Socket paramSocket)
  {
    this.socket = paramSocket;
    try
    {
      this.outputStream = this.socket.getOutputStream();
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Discards buffered content by zeroing both counters. The array and its capacity are kept, and
   * the old bytes are not cleared.
   */
  public void resetBuffer()
    throws DrdaException
  {
    this.position = 0;
    this.dataLength = 0;
  }

  /**
   * Besides discarding buffered content, releases the temp buffer used by the reader methods if
   * one was created.
   */
  public void close() throws DrdaException
  {
    this.position = 0;
    this.dataLength = 0;
    if (this.tempBuffer != null)
      this.tempBuffer.release(true);
  }

  public void setCharConverter(CharConverter paramCharConverter)
  {
    this.charConverter = paramCharConverter;
  }

  /**
   * Appends a 6-byte header: two zero length bytes, the byte 208, the two shorts ORed into one
   * byte, and the int as 2 big-endian bytes. Returns the header's offset, which writeChunkedLength
   * or compressDataAt need later to fill in the length.
   */
  public final int beginPacket(short paramShort1, short paramShort2, int paramInt)
    throws DrdaException
  {
    int i = this.position;

    if (this.connection.protocolTraceEbcdic)
    {
      ProtocolTrace.markOffset(this.connection.getSocket(), i, "Start of Packet", true);
    }

    // fillBytes goes through writeRawBytes, so these placeholder bytes grow the buffer and count
    // toward dataLength like any other appended bytes.
    fillBytes((byte)0, 2);
    writeByte(208);

    writeByte(paramShort1 | paramShort2);
    writeShortBigEndian(paramInt);

    return i;
  }

  /**
   * Rewrites a 6-byte header at paramInt1 over bytes already buffered, then restores position.
   * writeByteNoCount neither checks capacity nor counts bytes, so the header must lie inside
   * existing data.
   */
  public final void writeAtPosition(int paramInt1, short paramShort1, short paramShort2, int paramInt2)
    throws DrdaException
  {
    int i = this.position;
    this.position = paramInt1;
    if (this.connection.protocolTraceEbcdic)
    {
      ProtocolTrace.markOffset(this.connection.getSocket(), i, "Start of Packet", true);
    }

    fillBytes((byte)0, 2);
    writeByteNoCount(208);

    writeByteNoCount(paramShort1 | paramShort2);
    writeShort(paramInt2);
    this.position = i;
  }

  // Writes the length at paramInt; data longer than 32767 bytes is split into
  // continuation segments, each preceded by its own 2-byte length.
  public final void writeChunkedLength(int paramInt)
    throws DrdaException
  {
    // i is the packet's end and j its start. The length written covers everything from the header
    // to the end, header included.
    int i = this.position;

    this.position = paramInt;
    int j = this.position;

    int k = i - j;
    // For example, a 40000-byte packet at offset 0 gets 65535 at offset 0. Two bytes are inserted
    // at 32767, the end becomes 40002, and the second segment's length is 40002 - 32767 = 7235,
    // which includes its own 2 length bytes.
    if (k > 32767)
    {
      int m = i - j;
      writeShort(65535);

      // Segment boundaries are every 32767 bytes from the header. Each insertion shifts the rest
      // of the data by 2, so i is advanced to keep tracking the real end.
      for (j += 32767; j < i; )
      {
        insertBytes(j, 2);
        i += 2;
        this.position = j;
        m = i - j;
        int n = 0;
        // A segment whose remaining span (its own length bytes included) exceeds 32765 is written
        // as 65535. Only the last segment carries its exact length.
        if (m > 32765)
          n = 65535;
        else {
          n = m;
        }

        writeShort(n);
        j += 32767;
      }
    }
    else
    {
      writeShort(k);
    }

    // The end offset includes the inserted length bytes, so later appends follow the last segment.
    this.position = i;
  }

  // Compresses the data following the 6-byte header at paramInt; large payloads
  // are compressed and sent in 32000-byte pieces through the scratch buffer.
  public final void compressDataAt(int paramInt)
    throws DrdaException, SQLException
  {
    int i = this.position;

    this.position = paramInt;
    // j is where the payload starts, just after the 6-byte header that beginPacket wrote, and k is
    // the payload's length.
    int j = paramInt + 6;
    int k = i - (paramInt + 6);
    // Worst-case compressed size for k bytes, used to choose between compressing in place and
    // compressing in pieces.
    int m = this.connection.serverConfig.maxCompressedLength(k);

    if (m > 32767)
    {
      if ((this.scratchBuffer == null) || (this.scratchBuffer.length < this.dataLength + 32000))
        this.scratchBuffer = new byte[this.dataLength + 32000];

      // Everything ahead of the payload, including earlier packets and this header, is copied to
      // the scratch buffer so it goes out with the first piece.
      System.arraycopy(this.buffer, 0, this.scratchBuffer, 0, j);

      int n = j; int i1 = j;
      int i2 = 0;
      i2 = k;
      // i3 is the offset of the current length field and n is where the next piece is written in
      // scratchBuffer. Each pass compresses up to 32000 payload bytes in place.
      for (int i3 = paramInt; i2 > 0; )
      {
        int i4 = 32000;
        if (i2 < 32000)
          i4 = i2;

        System.arraycopy(this.buffer, i1, this.scratchBuffer, n, i4);
        i1 += i4;
        i2 -= i4;
        int i5 = n;

        n += i4;
        int i6 = this.connection.serverConfig.compress(this.scratchBuffer, i5, i4, this.scratchBuffer, i5);

        // i7 is the end of this piece's compressed bytes in scratchBuffer, computed as the piece
        // start i5 plus the compressed size.
        int i7 = n + (i6 - i4);

        // The segment length runs from its length field to the end of the compressed bytes. For
        // the first piece that is 6 header bytes plus the compressed size, and for later pieces it
        // is 2 plus the compressed size.
        i6 += i5 - i3;
        int i8 = i6;

        // The high bit (32768) is set while more payload remains. For example, 70000 payload bytes
        // become pieces of 32000, 32000 and 6000, and only the last piece has the bit clear.
        if (i2 > 0)
          i8 |= 32768;

        this.scratchBuffer[i3] = (byte)(i8 >>> 8);
        this.scratchBuffer[(i3 + 1)] = (byte)i8;

        if (i2 > 0)
        {
          // Every piece except the last is sent at once. The next piece reuses the scratch buffer
          // from offset 0, with its 2-byte length at 0 and its data at 2.
          flushScratch(0, i7);
          i3 = 0;
          n = 2;
        }
        else
        {
          // Once earlier pieces have been flushed i3 is 0, so i6 is also the end offset. The last
          // piece becomes the whole buffered content.
          System.arraycopy(this.scratchBuffer, 0, this.buffer, 0, i6);
          this.position = i6;
          this.dataLength = this.position;
          n = 0;
        }
      }
    }
    else {
      // position is at the header, so the check position + m + 6 <= length guarantees room for the
      // worst-case output at j.
      ensureCapacity(m);
      int i7 = this.connection.serverConfig.compress(this.buffer, j, k, this.buffer, j);

      // Adds the header back in. For example, a header at 100 whose 500 payload bytes compress to
      // 200 gets the length 206, and position and dataLength both become 306.
      i7 += 6;
      i = paramInt + i7;
      writeShortBigEndian(i7);
      this.position = i;

      this.dataLength = this.position;
    }
  }

  public final void compressDataAtEnd(int paramInt)
    throws DrdaException, SQLException
  {
    int i = this.position;

    this.position = paramInt;
    int j = paramInt + 6;
    int k = i - (paramInt + 6);

    int n = this.connection.serverConfig.maxCompressedLength(k);
    // As in compressDataAt, position is the header offset, so this leaves room for the worst-case
    // output starting at j.
    ensureCapacity(n);

    int i1 = this.connection.serverConfig.compress(this.buffer, j, k, this.buffer, j);

    // i1 is the compressed packet's total length including its 6-byte header, and i2 is where the
    // packet now ends.
    i1 += 6;
    int i2 = paramInt + i1;
    if (i2 > this.dataLength)
      this.dataLength = i2;

    int i3 = 0; int i4 = 0;

    // From here the length is patched exactly as writeChunkedLength does it, splitting at every
    // 32767 bytes and inserting a 2-byte length at each split.
    if (i1 > 32767)
    {
      i4 = i2 - paramInt;
      writeShort(65535);

      for (paramInt += 32767; paramInt < i2; )
      {
        insertBytes(paramInt, 2);
        i2 += 2;
        this.position = paramInt;
        i4 = i2 - paramInt;

        if (i4 > 32765)
        {
          i3 = 65535;
        }
        else {
          i3 = i4;
        }

        writeShort(i3);
        paramInt += 32767;
      }
    }
    else
    {
      writeShort(i1);
    }
    this.position = i2;

    if (this.position > this.dataLength)
      this.dataLength = this.position;
  }

  /**
   * Appends a 4-byte object header: 2 length bytes for endLengthPrefixed to fill, then the code
   * point. Returns the header's offset.
   */
  public final int reserveLength(short paramShort)
    throws DrdaException
  {
    int i = this.position;

    // When the buffer is full the placeholder goes through fillBytes, which grows the buffer.
    // Otherwise the two bytes are only skipped, keeping their old contents until endLengthPrefixed
    // overwrites them.
    if (this.dataLength + 2 > this.buffer.length)
    {
      fillBytes((byte)0, 2);
    }
    else
    {
      this.position += 2;
      if (this.position > this.dataLength)
        this.dataLength = this.position;

    }

    writeShortBigEndian(paramShort);
    return i;
  }

  /**
   * Fills the length of the object begun at paramInt. The length runs from the header to position
   * and includes the header's own 4 bytes.
   */
  public final void endLengthPrefixed(int paramInt)
    throws DrdaException
  {
    int i = this.position;
    this.position = paramInt;

    int j = i - paramInt;

    // For example, with j = 40000 the length field gets the fixed value 32776, the code point
    // stays, 4 bytes are inserted after it and set to 39996, and the end moves to 40004.
    if (j > 32767)
    {
      writeShort(32776);
      this.position += 2;
      insertBytes(this.position, 4);
      // insertBytes has already zeroed room for these 4 bytes, so writing them without a capacity
      // check or counting stays inside the data.
      writeIntNoCount(j - 4);
      i += 4;
    }
    else {
      writeShort(i - paramInt);
    }

    this.position = i;
  }

  /**
   * Writes the object with code point 8467 holding the encoded database, collection and package
   * names, the consistency token and a 2-byte section number.
   */
  public final void writeSection(PackageIdentifier paramPackageIdentifier, boolean paramBoolean1, boolean paramBoolean2)
    throws DrdaException, SQLException
  {
    int i = reserveLength((short)8467);

    // Encodes the names through the connection and this writer only once, because the encoded flag
    // is checked first.
    if (!paramPackageIdentifier.encoded) {
      paramPackageIdentifier.encodeNames(this.connection, this);
    }

    writeBytes(paramPackageIdentifier.databaseNameBytes);
    writeBytes(paramPackageIdentifier.collectionIdBytes);

    writeBytes(paramPackageIdentifier.packageNameBytes);
    writeBytes(paramPackageIdentifier.consistencyToken);

    // The first flag reaches allocateSection only when the connection lacks blob support.
    boolean bool = (paramBoolean1) && (!this.connection.supportsBlobs);
    // A section number of 0 means none has been allocated yet. The allocated one is stored on the
    // identifier, so later calls reuse it.
    if (paramPackageIdentifier.sectionNumber == 0)
    {
      try
      {
        paramPackageIdentifier.sectionNumber = this.connection.packageManager.allocateSection(bool, paramBoolean2);
      }
      catch (SQLException localSQLException)
      {
        // Discards everything buffered, including earlier parts of the request, so a failed
        // allocation leaves no partial object to be flushed.
        resetBuffer();
        throw localSQLException;
      }
    }
    writeShortBigEndian(paramPackageIdentifier.sectionNumber);

    endLengthPrefixed(i);
  }

  /**
   * Writes code point 8467 with the names encoded here rather than the identifier's cached bytes.
   * Each name is padded with the byte 64 to 18 bytes and then followed by the token and the
   * section number as given, without allocation.
   */
  public final void writePackageName(PackageIdentifier paramPackageIdentifier)
    throws DrdaException
  {
    int i = reserveLength((short)8467);

    boolean bool = false;
    int j = 18; int k = 18; int m = 18;

    // Lengths are counted in characters, not encoded bytes.
    if ((paramPackageIdentifier.databaseName != null) && (paramPackageIdentifier.databaseName.length() > 18))
    {
      j = paramPackageIdentifier.databaseName.length();
      bool = true;
    }
    if ((paramPackageIdentifier.collectionId != null) && (paramPackageIdentifier.collectionId.length() > 18))
    {
      k = paramPackageIdentifier.collectionId.length();
      bool = true;
    }

    if ((paramPackageIdentifier.packageName != null) && (paramPackageIdentifier.packageName.length() > 18))
    {
      m = paramPackageIdentifier.packageName.length();
      bool = true;
    }

    // If any name is longer than 18 characters, all three names get a 2-byte width prefix. For
    // example, a 20-character package name gives 18, the 18-byte database name, 18, the
    // collection, 20 and the 20-byte package name.
    if (bool)
      writeShortBigEndian(j);
    writeFixedString(paramPackageIdentifier.databaseName, this.connection.currentCodePage, j, (byte)64);

    if (bool)
      writeShortBigEndian(k);
    writeFixedString(paramPackageIdentifier.collectionId, this.connection.currentCodePage, k, (byte)64);

    if (bool)
      writeShortBigEndian(m);
    writeFixedString(paramPackageIdentifier.packageName, this.connection.currentCodePage, m, (byte)64);

    writeBytes(paramPackageIdentifier.consistencyToken);
    writeShortBigEndian(paramPackageIdentifier.sectionNumber);

    endLengthPrefixed(i);
  }

  /**
   * Writes code point 8466 holding the three encoded names and the consistency token, with no
   * section number.
   */
  public final void writeStatementHeader(PackageIdentifier paramPackageIdentifier)
    throws DrdaException
  {
    int i = reserveLength((short)8466);

    if (!paramPackageIdentifier.encoded) {
      paramPackageIdentifier.encodeNames(this.connection, this);
    }

    writeBytes(paramPackageIdentifier.databaseNameBytes);
    writeBytes(paramPackageIdentifier.collectionIdBytes);
    writeBytes(paramPackageIdentifier.packageNameBytes);
    writeBytes(paramPackageIdentifier.consistencyToken);

    endLengthPrefixed(i);
  }

  /**
   * Writes code point 8458 holding only the three encoded names.
   */
  public final void writeSqlDescriptor(PackageIdentifier paramPackageIdentifier)
    throws DrdaException
  {
    int i = reserveLength((short)8458);

    if (!paramPackageIdentifier.encoded) {
      paramPackageIdentifier.encodeNames(this.connection, this);
    }

    writeBytes(paramPackageIdentifier.databaseNameBytes);
    writeBytes(paramPackageIdentifier.collectionIdBytes);
    writeBytes(paramPackageIdentifier.packageNameBytes);

    endLengthPrefixed(i);
  }

  /**
   * Adds 1 to dataLength regardless of position, so it appends. writeShort and writeRawBytes are
   * the ones that only raise dataLength.
   */
  public int writeByte(int paramInt) throws DrdaException
  {
    if (this.position + 1 > this.buffer.length)
    {
      ensureCapacity(1);
    }
    this.buffer[(this.position++)] = (byte)paramInt;
    this.dataLength += 1;

    return 1;
  }

  /**
   * Has no capacity check and no counting, so it only overwrites bytes already inside the data, as
   * writeAtPosition does.
   */
  public int writeByteNoCount(int paramInt)
    throws DrdaException
  {
    this.buffer[(this.position++)] = (byte)paramInt;

    return 1;
  }

  /**
   * Big-endian. dataLength only rises to position, so this is the 2-byte write the length-patching
   * methods use at earlier offsets.
   */
  public int writeShort(int paramInt)
    throws DrdaException
  {
    if (this.position + 2 > this.buffer.length)
    {
      ensureCapacity(2);
    }
    this.buffer[(this.position++)] = (byte)(paramInt >>> 8);

    this.buffer[(this.position++)] = (byte)paramInt;
    if (this.position > this.dataLength)
      this.dataLength = this.position;
    return 2;
  }

  /**
   * Same byte order as writeShort, but adds 2 to dataLength unconditionally, so it is meant for
   * appending.
   */
  public int writeShortBigEndian(int paramInt)
    throws DrdaException
  {
    if (this.position + 2 > this.buffer.length)
    {
      ensureCapacity(2);
    }
    this.buffer[(this.position++)] = (byte)(paramInt >>> 8);

    this.buffer[(this.position++)] = (byte)paramInt;
    this.dataLength += 2;

    return 2;
  }

  /**
   * Low byte first. dataLength grows by 2 as with the other appending writers.
   */
  public int writeShortLittleEndian(int paramInt) throws DrdaException
  {
    if (this.position + 2 > this.buffer.length)
    {
      ensureCapacity(2);
    }
    this.buffer[(this.position++)] = (byte)paramInt;

    this.buffer[(this.position++)] = (byte)(paramInt >>> 8);
    this.dataLength += 2;

    return 2;
  }

  /**
   * Big-endian, with dataLength increased by 4.
   */
  public int writeInt(int paramInt)
    throws DrdaException
  {
    if (this.position + 4 > this.buffer.length)
    {
      ensureCapacity(4);
    }
    this.buffer[(this.position++)] = (byte)(paramInt >>> 24);

    this.buffer[(this.position++)] = (byte)(paramInt >>> 16);

    this.buffer[(this.position++)] = (byte)(paramInt >>> 8);

    this.buffer[(this.position++)] = (byte)paramInt;
    this.dataLength += 4;

    return 4;
  }

  /**
   * Overwrites 4 bytes without a capacity check or counting. endLengthPrefixed calls it on space
   * that insertBytes made.
   */
  public int writeIntNoCount(int paramInt)
    throws DrdaException
  {
    this.buffer[(this.position++)] = (byte)(paramInt >>> 24);

    this.buffer[(this.position++)] = (byte)(paramInt >>> 16);

    this.buffer[(this.position++)] = (byte)(paramInt >>> 8);

    this.buffer[(this.position++)] = (byte)paramInt;

    return 4;
  }

  public int writeIntLittleEndian(int paramInt)
    throws DrdaException
  {
    if (this.position + 4 > this.buffer.length)
    {
      ensureCapacity(4);
    }
    this.buffer[(this.position++)] = (byte)paramInt;

    this.buffer[(this.position++)] = (byte)(paramInt >>> 8);

    this.buffer[(this.position++)] = (byte)(paramInt >>> 16);

    this.buffer[(this.position++)] = (byte)(paramInt >>> 24);
    this.dataLength += 4;

    return 4;
  }

  /**
   * Writes the float's IEEE 754 bit pattern big-endian through writeInt.
   */
  public int writeFloat(float paramFloat)
    throws DrdaException
  {
    writeInt(Float.floatToIntBits(paramFloat));
    return 4;
  }

  /**
   * Big-endian, with a single capacity check for all 8 bytes.
   */
  public int writeLong(long paramLong)
    throws DrdaException
  {
    if (this.position + 8 > this.buffer.length)
    {
      ensureCapacity(8);
    }
    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 56);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 48);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 40);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 32);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 24);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 16);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 8);

    this.buffer[(this.position++)] = (byte)(int)paramLong;
    this.dataLength += 8;

    return 8;
  }

  public int writeLongLittleEndian(long paramLong)
    throws DrdaException
  {
    if (this.position + 8 > this.buffer.length)
    {
      ensureCapacity(8);
    }
    this.buffer[(this.position++)] = (byte)(int)paramLong;

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 8);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 16);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 24);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 32);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 40);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 48);

    this.buffer[(this.position++)] = (byte)(int)(paramLong >>> 56);
    this.dataLength += 8;

    return 8;
  }

  /**
   * Writes the double's IEEE 754 bit pattern big-endian through writeLong.
   */
  public int writeDouble(double paramDouble)
    throws DrdaException
  {
    writeLong(Double.doubleToLongBits(paramDouble));
    return 8;
  }

  /**
   * Encodes with the current converter and writes only the lengthHolder[0] valid bytes. A null
   * string writes nothing and returns 0.
   */
  public int writeStringBytes(String paramString)
    throws DrdaException
  {
    if (paramString == null) {
      return 0;
    }
    byte[] arrayOfByte = this.charConverter.toBytes(paramString, this.lengthHolder);

    int i = this.lengthHolder[0];
    writeRawBytes(arrayOfByte, 0, i);
    return i;
  }

  /**
   * Writes the string like writeStringBytes, but first marks the range in the protocol trace as
   * omitted sensitive data.
   */
  public int writeSensitiveString(String paramString)
    throws DrdaException
  {
    if (paramString == null) {
      return 0;
    }
    byte[] arrayOfByte = this.charConverter.toBytes(paramString, this.lengthHolder);

    if (this.connection.protocolTraceEbcdic)
    {
      ProtocolTrace.maskedBytes(this.connection.getSocket(), this.position, arrayOfByte.length, "(Sensitive Info Omitted Here)");
    }

    int i = this.lengthHolder[0];
    writeRawBytes(arrayOfByte, 0, i);
    return i;
  }

  /**
   * Encodes the whole char array and reports it to the trace the same way as writeSensitiveString.
   */
  public int writeChars(char[] paramArrayOfChar)
    throws DrdaException
  {
    if (paramArrayOfChar == null) {
      return 0;
    }
    byte[] arrayOfByte = this.charConverter.charsToBytes(paramArrayOfChar, 0, paramArrayOfChar.length);

    if (this.connection.protocolTraceEbcdic)
    {
      ProtocolTrace.maskedBytes(this.connection.getSocket(), this.position, arrayOfByte.length, "(Sensitive Info Omitted Here)");
    }

    int i = arrayOfByte.length;
    writeRawBytes(arrayOfByte, 0, i);
    return i;
  }

  /**
   * Prefixes the bytes with their 2-byte count and returns the count plus 2. A null string writes
   * neither the prefix nor the data.
   */
  public int writeShortLengthString(String paramString)
    throws DrdaException
  {
    if (paramString == null) {
      return 0;
    }
    byte[] arrayOfByte = this.charConverter.toBytes(paramString, this.lengthHolder);

    int i = this.lengthHolder[0];
    writeShortBigEndian(i);
    writeRawBytes(arrayOfByte, 0, i);
    return i + 2;
  }

  /**
   * Same as writeShortLengthString but with a 4-byte count, returning the count plus 4.
   */
  public int writeIntLengthString(String paramString)
    throws DrdaException
  {
    if (paramString == null) {
      return 0;
    }
    byte[] arrayOfByte = this.charConverter.toBytes(paramString, this.lengthHolder);

    int i = this.lengthHolder[0];
    writeInt(i);
    writeRawBytes(arrayOfByte, 0, i);
    return i + 4;
  }

  public int writeBytes(byte[] paramArrayOfByte)
    throws DrdaException
  {
    if (paramArrayOfByte == null) {
      return 0;
    }
    writeRawBytes(paramArrayOfByte, 0, paramArrayOfByte.length);
    return paramArrayOfByte.length;
  }

  public int writeBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws DrdaException { return writeBytesRange(paramArrayOfByte, paramInt1, paramInt2); }

  /**
   * A null array or a length of 0 or less writes nothing and returns 0.
   */
  public int writeBytesRange(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws DrdaException
  {
    if ((paramArrayOfByte == null) || (paramInt2 <= 0)) {
      return 0;
    }
    writeRawBytes(paramArrayOfByte, paramInt1, paramInt2);
    return paramInt2;
  }

  /**
   * Returns a stream that appends to this buffer and refuses to go past paramInt bytes in total.
   */
  public OutputStream openOutputStream(int paramInt)
    throws DrdaException
  {
    this.streamLimit = paramInt;

    return new OutputStream()
    {
      // The limit is copied when the stream is created, so a later call that changes streamLimit
      // does not affect streams already returned.
      private int limit = DrdaWriter.this.streamLimit;
      private int written;

      @Override
      public void write(int paramInt) throws IOException
      {
        // Once the limit is reached, every further byte fails with an IOException.
        if (this.written >= this.limit) {
          throw new IOException();
        }
        try
        {
          DrdaWriter.this.writeByte(paramInt);
          this.written += 1;
        }
        catch (DrdaException localDrdaException)
        {
          throw localDrdaException.toIOException();
        }
      }

      @Override
      public void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
        throws IOException
      {
        int i = this.limit - this.written;
        try
        {
          // A block that does not fit is cut off at the limit: the part that fits is written, and
          // then the IOException is thrown.
          if (paramInt2 > i)
          {
            DrdaWriter.this.writeBytesRange(paramArrayOfByte, paramInt1, i);
            this.written = this.limit;
            throw new IOException();
          }

          DrdaWriter.this.writeBytesRange(paramArrayOfByte, paramInt1, paramInt2);
          this.written += paramInt2;
        }
        catch (DrdaException localDrdaException)
        {
          throw localDrdaException.toIOException();
        }
      }
    };
  }

  /**
   * Copies exactly paramInt bytes from the stream in chunks of up to 16384 bytes and returns
   * paramInt.
   */
  public int copyFromStream(InputStream paramInputStream, int paramInt)
    throws DrdaException
  {
    int i = paramInt;
    int k = 0;
    try
    {
      while (i > 0)
      {
        int j = i < this.readBuffer.length ? i : this.readBuffer.length;

        k = paramInputStream.read(this.readBuffer, 0, j);
        // If the stream ends before paramInt bytes are read, the call fails with 1002. Other
        // IOExceptions become 1000.
        if (k == -1) {
          throw new DrdaException(1002);
        }
        writeRawBytes(this.readBuffer, 0, k);
        i -= k;
      }

      return paramInt;
    }
    catch (IOException localIOException)
    {
      throw new DrdaException(1000, localIOException.toString());
    }
  }

  /**
   * Writes paramInt as a 2-byte prefix, then copies exactly that many bytes from the stream, and
   * returns paramInt + 2.
   */
  public int writeStreamShortLength(InputStream paramInputStream, int paramInt)
    throws DrdaException
  {
    writeShortBigEndian(paramInt);

    int i = paramInt;
    int k = 0;
    try
    {
      // Marks the stream when it supports marking, with a read limit of 32767.
      if (paramInputStream.markSupported()) {
        paramInputStream.mark(32767);
      }
      while (i > 0)
      {
        int j = i < this.readBuffer.length ? i : this.readBuffer.length;

        k = paramInputStream.read(this.readBuffer, 0, j);
        if (k == -1) {
          throw new DrdaException(1002);
        }
        writeRawBytes(this.readBuffer, 0, k);
        i -= k;
      }
    }
    catch (IOException localIOException)
    {
      throw new DrdaException(1000, localIOException.toString());
    }

    return paramInt + 2;
  }

  /**
   * Same as writeStreamShortLength but with a 4-byte prefix, returning paramInt + 4.
   */
  public int writeStreamIntLength(InputStream paramInputStream, int paramInt)
    throws DrdaException
  {
    writeInt(paramInt);

    int i = paramInt;
    int k = 0;
    try
    {
      if (paramInputStream.markSupported()) {
        paramInputStream.mark(32767);
      }

      while (i > 0)
      {
        int j = i < this.readBuffer.length ? i : this.readBuffer.length;

        k = paramInputStream.read(this.readBuffer, 0, j);
        if (k == -1) {
          throw new DrdaException(1002);
        }
        writeRawBytes(this.readBuffer, 0, k);
        i -= k;
      }

    }
    catch (IOException localIOException)
    {
      throw new DrdaException(1000, localIOException.toString());
    }

    return paramInt + 4;
  }

  /**
   * Fills up to 16384 bytes of readBuffer with the value and writes that block repeatedly. For
   * example, 20000 bytes are written as 16384 and then 3616.
   */
  public int fillBytes(byte paramByte, int paramInt)
    throws DrdaException
  {
    int i = 0;

    int j = paramInt > this.readBuffer.length ? this.readBuffer.length : paramInt;
    for (i = 0; i < j; i++) {
      this.readBuffer[i] = paramByte;
    }
    int k = paramInt;
    while (k > 0)
    {
      i = k < this.readBuffer.length ? k : this.readBuffer.length;

      writeRawBytes(this.readBuffer, 0, i);
      k -= i;
    }
    return paramInt;
  }

  /**
   * Encodes straight into buffer at position rather than through a separate array.
   */
  public int writeConvertedString(String paramString, CharConverter paramCharConverter)
    throws DrdaException
  {
    if (paramString == null) {
      return 0;
    }
    // Reserves the worst case of length times maxBytesPerChar, because encodeInto writes into
    // buffer with no further capacity check here.
    ensureCapacity(paramString.length() * paramCharConverter.maxBytesPerChar());

    int i = paramCharConverter.encodeInto(paramString, this.buffer, this.position);
    this.position += i;
    if (this.position > this.dataLength) {
      this.dataLength = this.position;
    }
    return i;
  }

  /**
   * A null array or a zero length writes nothing. Otherwise this encodes straight into buffer
   * after reserving the worst case.
   */
  public int writeConvertedChars(char[] paramArrayOfChar, int paramInt1, int paramInt2, CharConverter paramCharConverter)
    throws DrdaException
  {
    if ((paramArrayOfChar == null) || (paramInt2 == 0)) {
      return 0;
    }
    ensureCapacity(paramInt2 * paramCharConverter.maxBytesPerChar());

    int i = paramCharConverter.encodeCharsInto(paramArrayOfChar, paramInt1, paramInt2, this.buffer, this.position);

    this.position += i;
    if (this.position > this.dataLength) {
      this.dataLength = this.position;
    }
    return i;
  }

  /**
   * Swaps in the given converter for a single writeShortLengthString call and then puts the
   * previous converter back.
   */
  public int writeShortLengthStringWith(String paramString, CharConverter paramCharConverter)
    throws DrdaException
  {
    if (paramString == null) {
      return 0;
    }
    CharConverter localCharConverter = getCharConverter();
    setCharConverter(paramCharConverter);

    int i = writeShortLengthString(paramString);
    setCharConverter(localCharConverter);
    return i;
  }

  /**
   * Writes with the given converter, but the 2-byte prefix holds the byte count halved. For
   * example, 10 encoded bytes get the prefix 5 and the call returns 12.
   */
  public int writeGraphicString(String paramString, CharConverter paramCharConverter)
    throws DrdaException
  {
    if (paramString == null) {
      return 0;
    }
    CharConverter localCharConverter = getCharConverter();
    setCharConverter(paramCharConverter);

    byte[] arrayOfByte = this.charConverter.toBytes(paramString, this.lengthHolder);

    int i = this.lengthHolder[0];
    writeShortBigEndian(i / 2);
    writeRawBytes(arrayOfByte, 0, i);
    setCharConverter(localCharConverter);

    return i + 2;
  }

  public int writeIntLengthStringWith(String paramString, CharConverter paramCharConverter)
    throws DrdaException
  {
    if (paramString == null) {
      return 0;
    }
    CharConverter localCharConverter = getCharConverter();
    setCharConverter(paramCharConverter);

    int i = writeIntLengthString(paramString);
    setCharConverter(localCharConverter);
    return i;
  }

  /**
   * Writes exactly paramInt bytes. A null string is all padding, a shorter encoding is padded, and
   * a longer one is cut at paramInt bytes.
   */
  public void writeFixedString(String paramString, CharConverter paramCharConverter, int paramInt, byte paramByte)
    throws DrdaException
  {
    CharConverter localCharConverter = getCharConverter();
    setCharConverter(paramCharConverter);

    if (paramString == null)
    {
      fillBytes(paramByte, paramInt);
    }
    else
    {
      byte[] arrayOfByte = this.charConverter.toBytes(paramString, this.lengthHolder);

      int i = this.lengthHolder[0];

      // For example, a 3-byte encoding at width 8 with pad 64 is followed by 5 bytes of 64.
      if (i < paramInt) {
        writeRawBytes(arrayOfByte, 0, i);
        fillBytes(paramByte, paramInt - i);
      }
      else if (i == paramInt) {
        writeRawBytes(arrayOfByte, 0, i);
      } else {
        writeRawBytes(arrayOfByte, 0, paramInt);
      }
    }
    setCharConverter(localCharConverter);
  }

  /**
   * Fills dest the same way writeFixedString fills a field, with dest's length as the width. The
   * buffer and position are not touched.
   */
  public void writeFixedStringInto(String paramString, byte[] paramArrayOfByte, CharConverter paramCharConverter, byte paramByte)
    throws DrdaException
  {
    if (paramString == null)
    {
      for (int i = 0; i < paramArrayOfByte.length; i++) {
        paramArrayOfByte[i] = paramByte;
      }
    }
    else
    {
      byte[] arrayOfByte = paramCharConverter.toBytes(paramString, this.lengthHolder);

      int j = this.lengthHolder[0];
      int k;
      if (j < paramArrayOfByte.length)
      {
        System.arraycopy(arrayOfByte, 0, paramArrayOfByte, 0, j);
        for (k = j; k < paramArrayOfByte.length; k++)
          paramArrayOfByte[k] = paramByte;
      }
      else if (j == paramArrayOfByte.length)
      {
        System.arraycopy(arrayOfByte, 0, paramArrayOfByte, 0, j);
      }
      else
      {
        System.arraycopy(arrayOfByte, 0, paramArrayOfByte, 0, paramArrayOfByte.length);
      }
    }
  }

  public CharConverter getCharConverter()
  {
    return this.charConverter;
  }

  /**
   * Writes a reader's first paramInt characters with a 2-byte byte-count prefix and returns the
   * count plus 2.
   */
  public int writeReaderShortLength(Reader paramReader, int paramInt)
    throws DrdaException
  {
    // With a variable-width converter the byte count is unknown until encoding finishes, so the
    // text is first transcoded into the temp buffer and then copied in with its exact size.
    if (!this.charConverter.isFixedWidth())
    {
      if (this.tempBuffer == null)
      {
        this.tempBuffer = new BinaryBuffer();
      }
      this.charConverter.transcode(paramReader, paramInt, this.tempBuffer.getOutputStream());

      int i = writeStreamShortLength(this.tempBuffer.getInputStream(), (int)this.tempBuffer.size());
      // Empties the temp buffer after copying, so the next call starts clean while the buffer
      // itself is reused.
      this.tempBuffer.truncate();
      return i;
    }

    // With a fixed-width converter the size is known in advance. For example, 100 characters at 2
    // bytes each give a prefix of 200, and the call returns 202.
    int j = paramInt * this.charConverter.maxBytesPerChar();
    writeShortBigEndian(j);
    this.charConverter.transcode(paramReader, paramInt, openOutputStream(j));
    return j + 2;
  }

  /**
   * Same as writeReaderShortLength but with no length prefix. It returns the byte count.
   */
  public int writeReader(Reader paramReader, int paramInt)
    throws DrdaException
  {
    if (!this.charConverter.isFixedWidth())
    {
      if (this.tempBuffer == null)
      {
        this.tempBuffer = new BinaryBuffer();
      }
      this.charConverter.transcode(paramReader, paramInt, this.tempBuffer.getOutputStream());

      int i = copyFromStream(this.tempBuffer.getInputStream(), (int)this.tempBuffer.size());
      this.tempBuffer.truncate();
      return i;
    }
    // The limited stream stops the transcoder from writing more than the computed size.
    int j = paramInt * this.charConverter.maxBytesPerChar();
    this.charConverter.transcode(paramReader, paramInt, openOutputStream(j));
    return j;
  }

  // Shifts the buffered data from paramInt1 right by paramInt2 bytes and zero-fills the gap.
  private void insertBytes(int paramInt1, int paramInt2)
  {
    // Passing dataLength - position + paramInt2 makes ensureCapacity's check equal dataLength +
    // paramInt2 + 6, which leaves room for the shifted data.
    if (this.dataLength + paramInt2 > this.buffer.length)
    {
      ensureCapacity(this.dataLength - this.position + paramInt2);
    }

    // Copies from the end backwards, so overlapping source bytes are moved before they are
    // overwritten. position does not change.
    for (int i = this.dataLength - 1; i >= paramInt1; i--)
    {
      this.buffer[(i + paramInt2)] = this.buffer[i];
    }

    for (int i = 0; i < paramInt2; i++)
    {
      this.buffer[(paramInt1 + i)] = 0;
    }

    this.dataLength += paramInt2;
  }

  /**
   * Keeps 6 spare bytes beyond position + paramInt. If growth is needed, the array grows by
   * paramInt rounded up to growSize.
   */
  public void ensureCapacity(int paramInt)
  {
    int i = this.buffer == null ? 0 : this.buffer.length;

    if (this.position + paramInt + 6 <= i) {
      return;
    }

    // For example, with a length of 4096, growSize 4096 and paramInt 100, the new length is 4096 +
    // 0 + 4096 = 8192.
    byte[] arrayOfByte = new byte[i + paramInt / this.growSize * this.growSize + (paramInt % this.growSize == 0 ? 0 : this.growSize)];

    this.growSize *= 2;

    // Only bytes [0, dataLength) are copied into the new array.
    if ((this.buffer != null) && (this.dataLength != 0)) {
      System.arraycopy(this.buffer, 0, arrayOfByte, 0, this.dataLength);
    }

    this.buffer = arrayOfByte;
  }

  /**
   * Appends bytes and raises dataLength only to position, so it also works at a rewound position.
   * A length of 0 or less writes nothing.
   */
  public void writeRawBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws DrdaException
  {
    if (paramInt2 <= 0) {
      return;
    }

    if (this.position + paramInt2 > this.buffer.length)
    {
      ensureCapacity(paramInt2);
    }
    System.arraycopy(paramArrayOfByte, paramInt1, this.buffer, this.position, paramInt2);

    this.position += paramInt2;
    if (this.position > this.dataLength)
      this.dataLength = this.position;
  }

  /**
   * Sends bytes [0, dataLength) and then resets both counters.
   */
  public void flush()
    throws DrdaException, SQLException
  {
    try
    {
      if (this.connection.implConn.writeCheckEnabled) {
        this.connection.implConn.checkBeforeWrite();
      }
      this.outputStream.write(this.buffer, 0, this.dataLength);
    }
    catch (InterruptedIOException localInterruptedIOException)
    {
      // Listed before the IOException handler because it is a subclass of IOException. A timeout
      // becomes an SQLException, and any other IOException becomes DrdaException 1018.
      throw new SQLException("SOCKETTIMEOUT");
    }
    catch (IOException localIOException)
    {
      throw new DrdaException(1018, localIOException.getMessage());
    }

    // Reached only after a successful write, so a failed write leaves the buffer intact.
    this.position = 0;
    this.dataLength = 0;
  }

  /**
   * Sends a range of scratchBuffer for compressDataAt, with the same error mapping as flush.
   * position and dataLength are not changed.
   */
  public void flushScratch(int paramInt1, int paramInt2)
    throws DrdaException, SQLException
  {
    try
    {
      if (this.connection.implConn.writeCheckEnabled) {
        this.connection.implConn.checkBeforeWrite();
      }
      this.outputStream.write(this.scratchBuffer, paramInt1, paramInt2);
    }
    catch (InterruptedIOException localInterruptedIOException)
    {
      throw new SQLException("SOCKETTIMEOUT");
    }
    catch (IOException localIOException)
    {
      throw new DrdaException(1018, localIOException.getMessage());
    }
  }

  /**
   * Source of padding digits for fractional seconds, so at most 12 can be added.
   */
  static char[] zeroChars = { '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0' };

  /**
   * Prefixes of this string are written by writeTimestampTemplate whenever writeTimestampString
   * cannot use its input.
   */
  static String timestampTemplate = "x011-04-01-10:20:30.000000000000";

  /**
   * Writes the first paramInt3 characters of the template, or the first paramInt2 characters when
   * paramInt3 is -1. The length must not exceed the template's 32 characters.
   */
  void writeTimestampTemplate(int paramInt1, int paramInt2, int paramInt3)
    throws DrdaException
  {
    String str = null;

    if (paramInt3 != -1)
    {
      str = timestampTemplate.substring(0, paramInt3);
    }
    else
    {
      str = timestampTemplate.substring(0, paramInt2);
    }
    writeFormattedValue(paramInt1, str);
  }

  /**
   * Rewrites a timestamp string with a space and colons into the form with '-' and '.' separators.
   * It adjusts the fraction to the declared length paramInt2 and falls back to the template when
   * the input does not fit.
   */
  public void writeTimestampString(String paramString, int paramInt1, int paramInt2)
    throws DrdaException, SQLException
  {
    String str1 = null;

    String str3 = null;
    String str4 = null;

    // The first two colons are required. The three characters after the second colon end the base
    // part.
    int i = paramString.indexOf(':');

    if (i == -1)
    {
      writeTimestampTemplate(paramInt1, paramString.length(), paramInt2);
      return;
    }

    int j = paramString.indexOf(':', i + 1);

    if (j == -1)
    {
      writeTimestampTemplate(paramInt1, paramString.length(), paramInt2);
      return;
    }

    // When the input ends within 3 characters of the second colon, it is all base part, with no
    // fraction and no suffix.
    if (j + 3 >= paramString.length())
    {
      str1 = paramString;
    }
    else
    {
      char c = paramString.charAt(j + 3);
      // A '.' starts a fraction, and a '+' or '-' starts a suffix. Any other character means the
      // input is unusable.
      if (c == '.')
      {
        str1 = paramString.substring(0, j + 3);
        // A further colon marks a suffix that begins 3 characters before it, and the fraction ends
        // there.
        int k = paramString.indexOf(':', j + 3);

        if (k == -1)
        {
          str3 = paramString.substring(j + 4);
          try
          {
            // A fraction that stands alone must be all digits, or the input falls back to the
            // template.
            Long.parseLong(str3);
          }
          catch (Exception localException)
          {
            writeTimestampTemplate(paramInt1, paramString.length(), paramInt2);

            return;
          }
        }
        else
        {
          str3 = paramString.substring(j + 4, k - 3);
          str4 = paramString.substring(k - 3);
        }
      }
      else if ((c == '+') || (c == '-'))
      {
        str1 = paramString.substring(0, j + 3);
        str4 = paramString.substring(j + 3);
      }
      else
      {
        writeTimestampTemplate(paramInt1, paramString.length(), paramInt2);
        return;
      }

    }

    int m = str3 == null ? 0 : str3.length();
    int n = 0;
    // The fraction width n is kept as it is when no length is declared. For type 37 it is the
    // declared length minus 20, with 19 meaning none. For other types it is the length minus 26,
    // with 25 meaning none.
    if (paramInt2 == -1)
    {
      n = m;
    }
    else if (paramInt1 == 37)
    {
      if (paramInt2 == 19)
        n = 0;
      else
        n = paramInt2 - 20;
    }
    else
    {
      if (paramInt2 == 25)
      {
        n = 0;
      }
      else {
        n = paramInt2 - 26;
      }
    }
    StringBuilder localStringBuilder = new StringBuilder(str1);

    // For example, type 37 with a declared length of 26 gives n = 6, so a one-digit fraction gets
    // five zeros appended. When n is 0 or less, any fraction is dropped.
    if (n > 0)
    {
      if (m == 0)
      {
        str3 = new String(zeroChars, 0, n);
      }
      else
      {
        if (m > n) {
          str3 = str3.substring(0, n);
        }
        else {
          int i1 = n - m;
          if (i1 > 0)
            str3 = str3 + new String(zeroChars, 0, i1);
        }
      }
      if (str3 != null)
      {
        localStringBuilder.append('.');
        localStringBuilder.append(str3);
      }
    }

    // The base needs at least 17 characters, with a space at index 10 and colons at 13 and 16.
    // These three are rewritten as '-', '.' and '.'.
    if (localStringBuilder.length() < 17)
    {
      writeTimestampTemplate(paramInt1, paramString.length(), paramInt2);
      return;
    }
    char c1 = localStringBuilder.charAt(10);
    if (c1 != ' ')
    {
      writeTimestampTemplate(paramInt1, paramString.length(), paramInt2);
      return;
    }
    localStringBuilder.setCharAt(10, '-');

    c1 = localStringBuilder.charAt(13);
    if (c1 != ':')
    {
      writeTimestampTemplate(paramInt1, paramString.length(), paramInt2);
      return;
    }
    localStringBuilder.setCharAt(13, '.');

    c1 = localStringBuilder.charAt(16);
    if (c1 != ':')
    {
      writeTimestampTemplate(paramInt1, paramString.length(), paramInt2);
      return;
    }
    localStringBuilder.setCharAt(16, '.');
    if (str4 != null) {
      localStringBuilder.append(str4);
    }
    String str2 = localStringBuilder.toString();

    // A result longer than the declared length is not truncated. The template is written instead.
    if ((paramInt2 != -1) && (str2.length() > paramInt2))
    {
      writeTimestampTemplate(paramInt1, paramString.length(), paramInt2);
      return;
    }
    writeFormattedValue(paramInt1, str2);
  }

  /**
   * Type 183 is written with a 2-byte length prefix and other types without one, both encoded with
   * the connection's single-byte converter.
   */
  void writeFormattedValue(int paramInt, String paramString) throws DrdaException
  {
    if (paramInt == 183)
      writeShortLengthStringWith(paramString, this.connection.sbcsConverter);
    else
      writeConvertedString(paramString, this.connection.sbcsConverter);
  }

  // The names the request builders use for the members above.

  /** A DSS header: request type, chaining flags and correlation id; returns its offset for endDss. */
  public final int beginDss(short type, short flags, int correlationId) throws DrdaException { return beginPacket(type, flags, correlationId); }

  /**
   * Same as beginDss.
   */
  public final int beginRequest(short type, short flags, int correlationId) throws DrdaException { return beginPacket(type, flags, correlationId); }

  /** Patches the length of the DSS begun at offset, splitting it into continuation segments when long. */
  public final void endDss(int offset) throws DrdaException { writeChunkedLength(offset); }

  /**
   * Same as endDss.
   */
  public final void endRequest(int offset) throws DrdaException { writeChunkedLength(offset); }

  /** A DDM object or parameter header (length placeholder and code point); returns its offset for endDdm. */
  public final int beginDdm(short codePoint) throws DrdaException { return reserveLength(codePoint); }

  /**
   * Same as beginDdm. Because the argument is a short, this resolves to reserveLength(short),
   * which writes the placeholder and the code point.
   */
  public final int beginCodePoint(short codePoint) throws DrdaException { return reserveLength(codePoint); }

  public final int beginGroup(short codePoint) throws DrdaException { return reserveLength(codePoint); }

  public final int beginStructure(short codePoint) throws DrdaException { return reserveLength(codePoint); }

  /** Patches the length of the DDM object begun at offset. */
  public final void endDdm(int offset) throws DrdaException { endLengthPrefixed(offset); }

  /**
   * Same as endDdm.
   */
  public final void endCodePoint(int offset) throws DrdaException { endLengthPrefixed(offset); }

  public final void endGroup(int offset) throws DrdaException { endLengthPrefixed(offset); }

  /** A 2-byte length field holding length (patched later when not known yet); returns its offset. */
  public final int reserveLength(int length) throws DrdaException
  {
    // Only an int argument resolves to this overload. It writes the value itself as the length,
    // with no code point and no later patching.
    int i = this.position;
    writeShortBigEndian(length);
    return i;
  }

  /**
   * Appends through writeShortBigEndian, so it counts as an append and must not be used at a
   * rewound position.
   */
  public int writeCodePoint(int codePoint) throws DrdaException { return writeShortBigEndian(codePoint); }

  /**
   * Goes through toBytes and the current converter, whereas the two-argument form encodes straight
   * into buffer.
   */
  public int writeString(String s) throws DrdaException { return writeStringBytes(s); }
  public int writeString(String s, CharConverter converter) throws DrdaException { return writeConvertedString(s, converter); }

  public int writeChars(char[] chars, int offset, int length, CharConverter converter) throws DrdaException { return writeConvertedChars(chars, offset, length, converter); }

  /** A DSS of the given type and flags for the correlation id: an object DSS begins as a request does. */
  public final int reserveLength(short type, short flags, int correlationId) throws DrdaException { return beginPacket(type, flags, correlationId); }

  /** The string in the converter's code page, cut or padded with pad to length bytes. */
  public void writePaddedString(String s, CharConverter converter, int length, byte pad) throws DrdaException { writeFixedString(s, converter, length, pad); }

  /** Encodes the string into dest, padded with pad to its length, without writing it. */
  public void encodePadded(String s, byte[] dest, CharConverter converter, byte pad) throws DrdaException { writeFixedStringInto(s, dest, converter, pad); }

  public void writeRaw(byte[] bytes, int offset, int length) throws DrdaException { writeRawBytes(bytes, offset, length); }

  /**
   * Same as writeByte, including its unconditional count.
   */
  public int writeRawByte(int b) throws DrdaException { return writeByte(b); }

  public int writeEncodedString(String s, CharConverter converter) throws DrdaException { return writeConvertedString(s, converter); }

  /**
   * Encodes with this writer's current converter straight into buffer.
   */
  public int writeEncodedString(String s) throws DrdaException { return writeConvertedString(s, this.charConverter); }

  /** Starts a new request: the buffer is emptied for the DSSs that follow. */
  public void beginRequest() throws DrdaException { resetBuffer(); }

  public int encodeString(String s, CharConverter converter) throws DrdaException { return writeConvertedString(s, converter); }

  public int writeConverted(String s, CharConverter converter) throws DrdaException { return writeConvertedString(s, converter); }

  public int encodeChars(char[] chars, int offset, int length, CharConverter converter) throws DrdaException { return writeConvertedChars(chars, offset, length, converter); }

  public int writeConverted(char[] chars, int offset, int length, CharConverter converter) throws DrdaException { return writeConvertedChars(chars, offset, length, converter); }

  /**
   * Little-endian, like the two methods below.
   */
  public int writeShortReversed(int value) throws DrdaException { return writeShortLittleEndian(value); }

  public int writeIntReversed(int value) throws DrdaException { return writeIntLittleEndian(value); }

  public int writeLongReversed(long value) throws DrdaException { return writeLongLittleEndian(value); }

  /** Drops what is buffered and not sent. */
  public void reset() throws DrdaException { resetBuffer(); }

  /**
   * Same as reset; the two methods below do the same.
   */
  public void discard() throws DrdaException { resetBuffer(); }

  public void discardBuffer() throws DrdaException { resetBuffer(); }

  public void clearBuffers() throws DrdaException { resetBuffer(); }

  /**
   * Sends and clears the buffer, exactly as flush does.
   */
  public void flushBuffer() throws DrdaException, SQLException { flush(); }

  /**
   * Same as writeSection, including its lazy section allocation and its reset on failure.
   */
  public final void writePackage(PackageIdentifier pkg, boolean lob, boolean reuse) throws DrdaException, SQLException { writeSection(pkg, lob, reuse); }

  /**
   * Same as writeSection.
   */
  public final void writePackageSection(PackageIdentifier pkg, boolean lob, boolean reuse) throws DrdaException, SQLException { writeSection(pkg, lob, reuse); }
}

/*
 * Holds a character value as a stream of big-endian UCS2 bytes, two per char, and re-encodes it on
 * demand for the wire. convertTo drains the stream once through a CharConverter into a
 * BinaryBuffer and records the converter and char count. materialize can later turn those buffered
 * bytes back into a fresh UCS2 stream, or rewind the original stream if nothing was converted.
 * reset clears the conversion state, so setObject and populate call it before taking a new value;
 * getLength and getStreamLength only report sizes after convertTo has run.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.data;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.AbstractLob;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.ColumnDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConstants;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaWriter;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes.DrdaDataType;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;

import java.sql.SQLException;

public class DB2DataUCS2InputStream extends AbstractLob implements DataValue {

  private static String footprint = "$Revision$";

  /**
   * Null until convertTo runs; holds the bytes produced by the chosen converter and is the source
   * for materialize and getStreamLength.
   */
  private BinaryBuffer byteBuffer
    = null;

  private DrdaConnection drdaSession;
  
  private byte[] encodedBuffer
    = DrdaConstants.INITIAL_BYTE_BUFFER;
  private char[] charBuffer 
    = DrdaConstants.INITIAL_CHAR_BUFFER;

  /**
   * Number of chars in the converted value, or -1 after reset.
   */
  private int charLength;
  /**
   * The converter that filled byteBuffer, kept so materialize can decode with the same one.
   */
  private CharConverter charset;
  
  public DB2DataUCS2InputStream(BaseConnection cp)
  {
    super();
    setConnection(cp);

    /* cache a helpful reference to the Drda data stream */
    DB2ImplConnection implConn
      = ((DB2ImplConnection)cp.implConnection);

    drdaSession = implConn.drdaConnection;
  }

  /**
   * Forgets any earlier conversion, so the next convertTo reads the stream again.
   */
  public void reset()
  {
    charLength = -1;
    byteBuffer = null;
    charset = null;
  }

  @Override
  public void materialize()
    throws SQLException
  {
    try
    {
      
      // Nothing was converted, so the original stream is only rewound; this relies on the stream
      // supporting reset.
      if (byteBuffer == null)
      {
        stream.reset();
      }
      else if (charset != null && charset != drdaSession.asciiConverter)
      {

        /* decode the buffered bytes with the converter that encoded
         * them and store the chars again as big endian UCS2 (most
         * significant byte first) */
        BinaryBuffer newBinaryBuffer = new BinaryBuffer();
        // The buffered byte count bounds both the decoded char count and the bytes read, so one
        // size serves both buffers.
        int bufferSize = (int)byteBuffer.length();
        
        /* extend the buffers when necessary */
        if (charBuffer.length < bufferSize)
          charBuffer = new char[bufferSize];
        if (encodedBuffer.length < bufferSize)
          encodedBuffer = new byte[bufferSize];
        
        long bo = 0;
        int bc = 0;
        
        int bufferedBytes
          = byteBuffer.read(0,
                                            encodedBuffer,
                                            0, bufferSize);
        /* convert the bytes of the stream to UCS2*/
        int ouChars
          = charset.decode(encodedBuffer, 0, bufferedBytes,
                                     charBuffer, 0);

        for (int ii = 0; ii < ouChars; ii++)
        {
          // Each char becomes two bytes, high first: 'A' (0x0041) gives 0x00 then 0x41.
          newBinaryBuffer.setByte(bo++, (byte)(charBuffer[ii] >>> 8));
          newBinaryBuffer.setByte(bo++, (byte)(charBuffer[ii] & 0xFF));
        }
        
        stream = newBinaryBuffer.getInputStream();
        // The rebuilt stream is now the value and the conversion state is cleared, so a later
        // convertTo converts it afresh.
        reset();
      }
    } catch (Exception e) {
      throw drdaSession.exceptions.wrapException(e);
    }
  }
  
  @Override
  public final void setObject(int type, Object value)
    throws SQLException
  {
    // Clearing first keeps an earlier conversion from being reported for the new value.
    reset();
    super.setObject(type, value);
  }
  
  @Override
  public void populate(BaseData source)
    throws SQLException
  {
    reset();
    super.populate(source);
  }

  @Override
  public
  void readRowData(DrdaRequest aRequest, DrdaBuffer qrdaStream, ColumnDescriptor adesc)
    throws SQLException, DrdaException
  {
    throw DrdaDataType.internalError("readRowData not yet implemented on DB2DataUCS2InputStream");
  }

  @Override
  public
  void readParameterData(DrdaRequest aRequest, DrdaBuffer qrdaStream, ColumnDescriptor adesc)
    throws SQLException, DrdaException
  {
    throw DrdaDataType.internalError("readParameterData not yet implemented on DB2DataUCS2InputStream");
  }

  @Override
  public final
  void writeParameterData(DrdaRequest aRequest, DrdaWriter qrdaStream, ColumnDescriptor adesc)
    throws SQLException, DrdaException
  {
    if (!DrdaDataType.writeBooleanFlag( qrdaStream, isNull ))
      {
        throw DrdaDataType.internalError("writeParameterData not yet implemented on DB2DataUCS2InputStream");
      }
  }

  @Override
  public final
  int getLength()
    throws SQLException
  {
    // Stays -1 until convertTo has counted the chars.
    return charLength;
  }

  @Override
  public final
  int getStreamLength()
    throws SQLException
  {
    // -1 signals that no converted byte length is known yet.
    if (byteBuffer == null)
      return -1;
    
    return (int)byteBuffer.length();
  }

  @Override
  public final
  int convertTo(CharConverter converter)
    throws SQLException
  {
    if (byteBuffer == null)
    {
      /* convert the UCS2 stream with the converter provided and
       * keep the converted bytes in a binary buffer */
      try
      {
        charset = converter;
        byteBuffer = new BinaryBuffer();

        /* the UCS2 converter keeps the bytes of the stream as they are */
        if (converter == drdaSession.defaultSbcsConverter)
	  {
            // The raw UCS2 bytes are copied whole, so the char count is half the byte count: 10
            // bytes give 5 chars.
            byteBuffer.write(0,stream);
            stream = null;
            charLength = (int)byteBuffer.length()>>1;
            return (int)byteBuffer.length();
          }

        // Chars are gathered in chunks of this size; 20000 chars are encoded as 8191, 8191 and
        // 3618.
        int charBufferSize = 8191;
        if (charBuffer.length < charBufferSize)
          charBuffer = new char[charBufferSize];
        // The encoded chunk is sized at four bytes per char of the 8191-char chunk.
        if (encodedBuffer.length < charBufferSize*4)
          encodedBuffer = new byte[charBufferSize*4];

        /* read the stream in chunks of chars, convert each chunk and
         * append the resulting bytes to the binary buffer.
         */
        long bo = 0;
        // Summed per chunk, so it ends as the total chars read from the stream.
        charLength = 0;
        boolean lastRound = false;
        while (!lastRound)
        {
          int cc = 0;
          while (cc < charBufferSize && (!lastRound))
          {
            // A -1 on the first byte of a pair ends the stream; the partial chunk is still encoded
            // below.
            int lc = stream.read();
            if (lc != -1)
            {
              // Two reads form one char: bytes 0x30 0x42 give (0x30 << 8) | 0x42 = 0x3042.
              lc <<= 8;
              lc |= stream.read();
              charBuffer[cc++] = (char)lc;
            }
            else
              lastRound = true;
          }
          charLength += cc;

          // lc is the number of encoded bytes, which also advances the append offset bo.
          int lc = charset.encode
                 ( charBuffer, 0, cc
                 , encodedBuffer, 0 );

          /* append the converted chunk */
          byteBuffer.write(bo, encodedBuffer, 0, lc);
            
          bo += lc;
        }
        /* the stream has been consumed */
        stream = null;
      } catch (Exception e) {
        throw connection.implConnection.exceptions.wrapException(e);
      }
    }

    
    // On a repeat call the earlier result is returned without reading the stream again.
    return (int)byteBuffer.length();
  }
  
  @Override
  public final
  boolean canReset()
  {
    // Only a live stream with mark support can be rewound; after convertTo the stream is null, so
    // this is false.
    return
      (stream != null) && 
      stream.markSupported();
  }

  @Override
  public
  void setNull(boolean result)
    throws SQLException
  {
    if (result)
      throw DrdaDataType.unsupportedConversion("UCS2InputStream", "null");
  }
  
  @Override
  public final
  boolean isCompatibleType(int type)
  {
    // Accepts its own type code or 17.
    return type == this.type || type == 17;
  }

}

/*
 * Holds a GUID value as a raw byte array and renders it as a 36-character hyphenated upper-case
 * hex string for object, string and text-stream reads, while binary reads expose the raw bytes.
 * Values arrive through setBytes, setObject, populate from another GuidData, deferred conversion
 * of pendingObjects, or read from the protocol stream. The streamingEnabled flag decides whether
 * character and binary streams are wrapped in LobReader or ClobStream with a limit, while ASCII
 * streams are wrapped whatever the flag says. Every string conversion goes through toUuidString,
 * which needs data to hold at least 16 bytes.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.StreamUtil;

public class GuidData
  extends BaseData
{
  private static String footprint = "$Revision$";
  /**
   * Raw GUID bytes, stored by reference: setBytes, setObject and populate keep the caller's or
   * source's array, and getBytes hands the same array back.
   */
  private byte[] data;
  /**
   * Defaults to true and is read only by getCharacterStream and getBinaryStream, not by
   * getAsciiStream.
   */
  private boolean streamingEnabled = true;
  
  public GuidData()
  {
    this.type = 101;
  }
  
  @Override
  public void setStreamingEnabled(boolean streamingEnabled)
  {
    this.streamingEnabled = streamingEnabled;
  }
  
  @Override
  public void populate(BaseData baseData)
    throws SQLException
  {
    super.populate(baseData);
    if (!this.isNull) {
      // Only a non-null source is copied, and it must be another GuidData, whose array is then
      // shared; any other class is rejected with SQLSTATE HY000 instead of being converted.
      if ((baseData instanceof GuidData)) {
        this.data = ((GuidData)baseData).data;
      } else {
        throw new SQLException("It is a development-time error to call '" + "populate" + "' with this BaseData object.", "HY000");
      }
    }
    // The type is forced back to 101 after the parent call, whatever that call set.
    this.type = 101;
  }
  
  @Override
  protected void convertInput()
    throws SQLException
  {
    // The pending slot must hold a byte[] or null, since any other object fails the cast with
    // ClassCastException; the pending flags are left as they are.
    byte[] bytes = (byte[])this.pendingObjects[0];
    if (bytes == null)
    {
      this.isNull = true;
    }
    else
    {
      this.isNull = false;
    }
    this.data = bytes;
  }
  
  @Override
  public void setNull(int typeProspective)
    throws SQLException
  {
    // An unsupported type throws HY000 and leaves value, type and pending state untouched.
    if (isTypeSupported(typeProspective))
    {
      this.isNull = true;
      this.type = typeProspective;
      this.data = null;
      
      this.pendingConversion = false;
      this.pendingObjects = null;
    }
    else
    {
      throw new SQLException("It is a development-time error to specify this type to '" + "setNull" + "' on this BaseData object.", "HY000");
    }
  }
  
  @Override
  public void clearValue()
  {
    // Unlike setNull, the current type is kept.
    this.isNull = true;
    this.data = null;
    
    this.pendingConversion = false;
    this.pendingObjects = null;
  }
  
  @Override
  public void setBytes(byte[] bytes, int typeProspective)
    throws SQLException
  {
    // The type is taken from the caller without the isTypeSupported check that setNull applies.
    this.type = typeProspective;
    
    this.pendingConversion = false;
    this.pendingObjects = null;
    if (bytes == null)
    {
      this.isNull = true;
      this.data = null;
    }
    else
    {
      this.isNull = false;
      this.data = bytes;
    }
  }
  
  @Override
  public void setObject(int typeProspective, Object o)
    throws SQLException
  {
    this.type = typeProspective;
    
    this.pendingConversion = false;
    this.pendingObjects = null;
    if (o == null)
    {
      this.isNull = true;
      this.data = null;
    }
    else
    {
      this.isNull = false;
      // Only a byte[] is accepted; a String or any other object throws ClassCastException.
      this.data = (byte[])o;
    }
  }
  
  @Override
  public Object getObject()
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    // The formatted string, not the byte array, is the object form of this value.
    return toUuidString();
  }
  
  @Override
  public InputStream getAsciiStream(int subsetLimit, BaseConnection connection, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // The string is always 36 characters, so the stream wrapper is given a length of 36.
      String uuid = toUuidString();
      InputStream result = StreamUtil.toAsciiStream(uuid);
      int uuidLength = uuid.length();
      if (result != null)
      {
        // The stream from StreamUtil is wrapped only if it is not already a ClobStream; a null
        // stream is returned as is.
        if (!(result instanceof ClobStream)) {
          result = new ClobStream(result, uuidLength, connection, exceptions);
        }
        // A subsetLimit of -1 means no limit; any other value is stored directly as the stream's
        // limit.
        if (subsetLimit != -1) {
          ((ClobStream)result).limit = subsetLimit;
        }
      }
      return result;
    }
    catch (Exception exception)
    {
      // Any non-SQL failure is replaced by the driver error that exceptions maps to code 6024.
      if ((exception instanceof SQLException)) {
        throw ((SQLException)exception);
      }
    }
    throw exceptions.getException(6024);
  }
  
  @Override
  public InputStream getAsciiStream(int subsetLimit, BaseConnection connection, BaseExceptions exceptions, boolean exposeSubsetLength)
    throws SQLException
  {
    // Follows exactly the same steps and limits as the three-argument overload.
    if (this.isNull) {
      return null;
    }
    try
    {
      String uuid = toUuidString();
      InputStream result = StreamUtil.toAsciiStream(uuid);
      int uuidLength = uuid.length();
      if (result != null)
      {
        if (!(result instanceof ClobStream)) {
          result = new ClobStream(result, uuidLength, connection, exceptions);
        }
        if (subsetLimit != -1) {
          ((ClobStream)result).limit = subsetLimit;
        }
      }
      return result;
    }
    catch (Exception exception)
    {
      if ((exception instanceof SQLException)) {
        throw ((SQLException)exception);
      }
    }
    throw exceptions.getException(6024);
  }
  
  @Override
  public byte[] getBytes()
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return this.data;
  }
  
  @Override
  public byte[] getBytes(int byteLimit, CharConverter charconverter, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      byte[] st = this.data;
      // For example, 16 stored bytes with byteLimit 10 give a new 10-byte array holding the first
      // ten bytes, while -1 or any limit of 16 or more returns the stored array itself.
      if ((byteLimit != -1) && (st.length > byteLimit))
      {
        byte[] truncated = new byte[byteLimit];
        System.arraycopy(st, 0, truncated, 0, byteLimit);
        st = truncated;
      }
      return st;
    }
    catch (Exception exception)
    {
      if ((exception instanceof SQLException)) {
        throw ((SQLException)exception);
      }
    }
    throw exceptions.getException(6024);
  }
  
  @Override
  public Reader getCharacterStream(int subsetLimit, BaseConnection connection, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      String uuid = toUuidString();
      Reader result = new StringReader(uuid);
      int uuidLength = uuid.length();
      // With streamingEnabled false a plain StringReader over the 36 characters is returned and
      // subsetLimit has no effect.
      if ((result != null) && (this.streamingEnabled))
      {
        if (!(result instanceof LobReader)) {
          result = new LobReader(result, uuidLength, connection, exceptions);
        }
        // The reader limit is half of subsetLimit by integer division, so 20 gives 10 and 7 gives
        // 3.
        if (subsetLimit != -1) {
          ((LobReader)result).limit = (subsetLimit / 2);
        }
      }
      return result;
    }
    catch (Exception exception)
    {
      if ((exception instanceof SQLException)) {
        throw ((SQLException)exception);
      }
    }
    throw exceptions.getException(6024);
  }
  
  @Override
  public Reader getCharacterStream(int subsetLimit, BaseConnection connection, BaseExceptions exceptions, boolean exposeSubsetLength)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      String uuid = toUuidString();
      Reader result = new StringReader(uuid);
      int uuidLength = uuid.length();
      // Same wrapping and halved limit as the three-argument overload.
      if ((result != null) && (this.streamingEnabled))
      {
        if (!(result instanceof LobReader)) {
          result = new LobReader(result, uuidLength, connection, exceptions);
        }
        if (subsetLimit != -1) {
          ((LobReader)result).limit = (subsetLimit / 2);
        }
      }
      return result;
    }
    catch (Exception exception)
    {
      if ((exception instanceof SQLException)) {
        throw ((SQLException)exception);
      }
    }
    throw exceptions.getException(6024);
  }
  
  @Override
  public String getString()
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    return toUuidString();
  }
  
  @Override
  public String getString(int charLimit, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      String st = toUuidString();
      // For example, charLimit 8 keeps just the first eight hex digits before the first hyphen,
      // and -1 returns all 36 characters.
      if ((charLimit != -1) && (st.length() > charLimit)) {
        st = st.substring(0, charLimit);
      }
      return st;
    }
    catch (Exception exception)
    {
      if ((exception instanceof SQLException)) {
        throw ((SQLException)exception);
      }
    }
    throw exceptions.getException(6024);
  }
  
  @Override
  public InputStream getBinaryStream(int subsetLimit, BaseConnection connection, BaseExceptions exceptions)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      // The stream reads the raw bytes, so its length is data.length, usually 16, not the
      // 36-character string length.
      InputStream result = new ByteArrayInputStream(this.data);
      int dataLength = this.data.length;
      // With streamingEnabled false a plain ByteArrayInputStream is returned and subsetLimit has
      // no effect.
      if ((result != null) && (this.streamingEnabled))
      {
        if (!(result instanceof ClobStream)) {
          result = new ClobStream(result, dataLength, connection, exceptions);
        }
        if (subsetLimit != -1) {
          ((ClobStream)result).limit = subsetLimit;
        }
      }
      return result;
    }
    catch (Exception exception)
    {
      if ((exception instanceof SQLException)) {
        throw ((SQLException)exception);
      }
    }
    throw exceptions.getException(6024);
  }
  
  @Override
  public InputStream getBinaryStream(int subsetLimit, BaseConnection connection, BaseExceptions exceptions, boolean exposeSubsetLength)
    throws SQLException
  {
    if (this.isNull) {
      return null;
    }
    try
    {
      InputStream result = new ByteArrayInputStream(this.data);
      int dataLength = this.data.length;
      // Same wrapping and limit as the three-argument overload.
      if ((result != null) && (this.streamingEnabled))
      {
        if (!(result instanceof ClobStream)) {
          result = new ClobStream(result, dataLength, connection, exceptions);
        }
        if (subsetLimit != -1) {
          ((ClobStream)result).limit = subsetLimit;
        }
      }
      return result;
    }
    catch (Exception exception)
    {
      if ((exception instanceof SQLException)) {
        throw ((SQLException)exception);
      }
    }
    throw exceptions.getException(6024);
  }
  
  @Override
  public void write(ProtocolWriter dataOutput)
    throws SQLException
  {
    if (this.isNull)
    {
      // A length prefix of -1 marks null; read decodes the same prefix.
      dataOutput.writeInt(-1);
    }
    else
    {
      // The length prefix comes before the bytes so read can size its array before reading them.
      dataOutput.writeInt(this.data.length);
      dataOutput.write(this.data, 0, this.data.length);
    }
  }
  
  @Override
  public void read(ProtocolReader dataInput)
    throws SQLException
  {
    int length = dataInput.readInt();
    // On null the old array is kept, and isNull hides it.
    if (length == -1)
    {
      this.isNull = true;
    }
    else
    {
      // The existing array is reused when its length matches, so it is overwritten in place and
      // any other holder of the same reference sees the new bytes.
      if ((this.data == null) || (this.data.length != length)) {
        this.data = new byte[length];
      }
      dataInput.readFully(this.data, 0, length);
      this.isNull = false;
    }
    this.pendingConversion = false;
    this.pendingObjects = null;
  }
  
  // Formats the 16 bytes as a GUID string; the first three groups are stored little-endian.
  private String toUuidString()
  {
    byte[] bytes = this.data;
    // Upper-case digits, so bytes above 9 in either nibble print as A to F.
    char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    
    char[] result = new char[36];
    
    // The shift and the 0xF mask keep only one nibble even for negative bytes: byte 0xAB, which is
    // -85, shifts to 0xFFFFFFFA, and masking leaves 10, which prints as A.
    result[0] = digits[(bytes[3] >> 4 & 0xF)];
    result[1] = digits[(bytes[3] & 0xF)];
    
    result[2] = digits[(bytes[2] >> 4 & 0xF)];
    result[3] = digits[(bytes[2] & 0xF)];
    
    result[4] = digits[(bytes[1] >> 4 & 0xF)];
    result[5] = digits[(bytes[1] & 0xF)];
    
    result[6] = digits[(bytes[0] >> 4 & 0xF)];
    // For example, stored bytes 01 02 03 04 at indexes 0 to 3 print as the group 04030201.
    result[7] = digits[(bytes[0] & 0xF)];
    
    // Character code 45 is the hyphen, placed at positions 8, 13, 18 and 23.
    result[8] = 45;
    
    result[9] = digits[(bytes[5] >> 4 & 0xF)];
    result[10] = digits[(bytes[5] & 0xF)];
    
    result[11] = digits[(bytes[4] >> 4 & 0xF)];
    result[12] = digits[(bytes[4] & 0xF)];
    
    result[13] = 45;
    
    result[14] = digits[(bytes[7] >> 4 & 0xF)];
    result[15] = digits[(bytes[7] & 0xF)];
    
    result[16] = digits[(bytes[6] >> 4 & 0xF)];
    result[17] = digits[(bytes[6] & 0xF)];
    
    result[18] = 45;
    
    // From byte 8 on the bytes are printed in stored order, with no swapping.
    result[19] = digits[(bytes[8] >> 4 & 0xF)];
    result[20] = digits[(bytes[8] & 0xF)];
    
    result[21] = digits[(bytes[9] >> 4 & 0xF)];
    result[22] = digits[(bytes[9] & 0xF)];
    
    result[23] = 45;
    
    result[24] = digits[(bytes[10] >> 4 & 0xF)];
    result[25] = digits[(bytes[10] & 0xF)];
    
    result[26] = digits[(bytes[11] >> 4 & 0xF)];
    result[27] = digits[(bytes[11] & 0xF)];
    
    result[28] = digits[(bytes[12] >> 4 & 0xF)];
    result[29] = digits[(bytes[12] & 0xF)];
    
    result[30] = digits[(bytes[13] >> 4 & 0xF)];
    result[31] = digits[(bytes[13] & 0xF)];
    
    result[32] = digits[(bytes[14] >> 4 & 0xF)];
    result[33] = digits[(bytes[14] & 0xF)];
    
    result[34] = digits[(bytes[15] >> 4 & 0xF)];
    result[35] = digits[(bytes[15] & 0xF)];
    
    return new String(result);
  }
}

/*
 * Decodes text values. readElement reads a length-prefixed string from a collection buffer and
 * moves the value's offset past it, while valuesEqual compares strings for map lookups.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CassandraSqlException;
import com.zalmeto.aperturedatastudio.cassandrautil.CassandraException;

public class StringCodec extends Codec
{
  ByteReader lengthReader;

  public static StringCodec instance = new StringCodec(new ShortLengthReader());

  protected StringCodec(ByteReader lengthReader)
  {
    this.lengthReader = lengthReader;
  }

  @Override
  public String readFrame(ProtocolReader r) throws CassandraSqlException
  {
    // The frame-level read is delegated to the reader's getHostName, after a cast to
    // BinaryV2Reader.
    return ((BinaryV2Reader) r).getHostName();
  }

  @Override
  public String readElement(ProtocolValue r) throws CassandraSqlException
  {
    byte[] data = r.getBytes();
    int length = data.length;
    int offset = r.getLength();

    int lengthSize = lengthReader.available();
    // Both the prefix and the string body must lie inside data; otherwise a protocol exception is
    // raised and the offset is left unchanged.
    if (length < (offset) + lengthSize)
      throw CassandraError.protocolException();
    String strValue = null;
    int strLength = lengthReader.read(data,offset);
    offset += lengthSize;
    // A negative length marks a null element, and only the prefix is consumed; the two-byte reader
    // never yields one.
    if (strLength < 0)
    {
      r.setLength(offset);
      return null;
    }
    if (length < offset+strLength) 
      throw CassandraError.protocolException();
    try
    {
      // The value's Converter turns the bytes into text; its failures are raised as protocol
      // exceptions.
      strValue = r.getType().decode(data,offset,strLength);
    }
    catch(CassandraException ce)
    {
      throw CassandraError.protocolException();
    }
    
    r.setLength(offset+strLength);
    
    return strValue;
  }

  @Override
  public boolean valuesEqual(Object o1, Object o2)
  {
    return ((String)o1).equals(o2);
  }
}

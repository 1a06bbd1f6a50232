/*
 * Decodes a map-typed column value into parallel key and value arrays, keeping either both sides
 * or only the side whose column was supplied. readFrom loads the buffer through writeTo, then
 * reads entries in wire order, each key followed by its value, and skips the side that has no
 * codec. getValue walks the arrays with two cursors, and convert looks up a value by key.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CassandraSqlException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

public class MapRowData extends RowDataBase
{
  Object keys[] = EMPTY_ARRAY;
  Object values[] = EMPTY_ARRAY;
  Codec keyCodec, valueCodec;
  int keyCursor, valueCursor;

  public MapRowData(Converter context,CassandraColumn keyCol,CassandraColumn valCol)
  {
    super(context);
    if (null != keyCol)
      keyCodec = keyCol.getCodec();
    if (null != valCol)
      valueCodec = valCol.getCodec();
  }

  @Override
  public int readFrom(FrameReader fr,CassandraColumn col, boolean skip) throws CassandraSqlException
  {
    writeTo(fr);
    if (null == data)
      return 0;
    
    // Setting a cursor to Integer.MAX_VALUE below turns that side off in getValue, so only the
    // other array is returned.
    valueCursor = keyCursor = 0;
    if (0 != length)
    {
      if (null != keyCodec)
      {
        // have keys
        if (keys.length < length)
          keys = new Object[length];
        if (null != valueCodec)
        {
          // have both key and value
          if (values.length < length)
            values = new Object[length];
          for (int i = 0; i < length; ++i)
          {
            keys[i] = keyCodec.readElement(this);
            values[i] = valueCodec.readElement(this);
          }                    
        }
        else
        {
          // key only
          valueCursor = Integer.MAX_VALUE;
          for (int i = 0; i < length; ++i)
          {
            keys[i] = keyCodec.readElement(this);
            // The value is still on the wire, so it is skipped to keep the offset lined up with
            // the next key.
            skipLengthPrefixed(this);
          }                    
        }
      }
      else
      {
        // value only
        keyCursor = Integer.MAX_VALUE;
        if (values.length < length)
          values = new Object[length];
        for (int i = 0; i < length; ++i)
        {
          skipLengthPrefixed(this);
          values[i] = valueCodec.readElement(this);
        }        
      }
    }
    return length;
  }

  @Override
  public Object getValue()
  {
    // With both sides read, calls alternate keys[0], values[0], keys[1], values[1], because
    // keyCursor is one ahead after each key.
    if (keyCursor <= valueCursor)
      return keys[keyCursor++];
    return values[valueCursor++];
  }
  
  /* (non-Javadoc)
   * @see com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue#convert(java.lang.Object)
   */
  @Override
  public Object convert(Object o)
  {
    // Linear scan with the key codec's equality; returns the value paired with the first equal
    // key, or null when none matches or length is 0.
    for (int i = 0; i < length; ++i)
    {
      if (keyCodec.valuesEqual(o, keys[i]))
          return values[i];
    }
    return null;
  }
  /**
   * Moves offset past one element that has a big-endian 16-bit length prefix, without decoding it;
   * for example, prefix 00 05 advances offset by 7. Throws a protocol exception if the prefix or
   * body runs past data.
   */
  private final void skipLengthPrefixed(ProtocolValue r) throws CassandraSqlException 
  {
    int length = data.length;
    if (length < offset+2) 
      throw CassandraError.protocolException();
    int strLength = ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
    offset += strLength;
    if (length < offset) 
      throw CassandraError.protocolException();
  }
}

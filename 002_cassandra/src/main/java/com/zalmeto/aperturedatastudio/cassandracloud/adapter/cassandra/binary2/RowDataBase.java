/*
 * Base for collection values decoded from a frame: holds the raw bytes, a read position and the
 * element count, and exposes them through ProtocolValue so codecs can read elements. writeTo must
 * run first, and subclasses call it from readFrom. Codecs then move offset through getLength and
 * setLength.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ProtocolValue;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CassandraSqlException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

public abstract class RowDataBase implements ProtocolValue
{
  static
  {
    REVISION = "$Revision$";
  }

  public byte[] data;
  public int offset;
  protected int length;
  protected int state;
  public Converter context;

  public RowDataBase(Converter context)
  {
    this.context = context;
  }

  @Override
  public void writeTo(FrameReader fr) throws CassandraSqlException
  {
    int len = fr.readInt();
    state = 0;
    // Element data starts after the two-byte count, so codecs begin reading at offset 2.
    offset = 2;
    // A zero or negative frame length means no value: data becomes null and the count 0, which
    // subclasses check before reading elements.
    if (len <= 0)
    {
      data = null;
      length = 0;
      return;
    }
    data = new byte[len];
    fr.readBytes(data,0,len);
    
    // element count is the leading big-endian 16-bit value
    length = ((data[0]&0xFF)<<8) | (data[1] & 0xFF);
  }

  @Override
  public int readFrom(FrameReader fr,CassandraColumn col, boolean skip) throws CassandraSqlException
  {
    return 0; 
  }

  @Override
  public Object getValue()
  {
    return null;
  }

  @Override
  public byte[] getBytes()
  {
    return data;
  }

  @Override
  public int getLength()
  {
    return offset;
  }

  @Override
  public void setLength(int length)
  {
    offset = length;
  }
 
  @Override
  public Converter getType()
  {
    return context;
  }

  @Override
  public Object convert(Object value)
  {
    return null;
  }  

  static String REVISION;
}

/*
 * Decodes a set-typed column value into an array of elements read with the column's codec, then
 * returns them in wire order from getValue.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CassandraSqlException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

public class SetRowData extends RowDataBase
{
  private Object values[] = EMPTY_ARRAY;
  public static final int MODE_VALUES = 0;
  public static final int MODE_KEYS = 1;
  public static final int MODE_PAIRS = 2;
  private int cursor;
  // for collections
  Codec elementCodec;

  public SetRowData(Converter context,CassandraColumn col)
  {
    super(context);
    elementCodec = col.getCodec();
  }

  @Override
  public int readFrom(FrameReader fr,CassandraColumn col, boolean skip) throws CassandraSqlException
  {
    writeTo(fr);
    if (null == data)
      return 0;
    
    cursor = 0;
    if (0 != length)
    {
      // The array is reused between rows and only grows, so entries beyond length may hold
      // elements from an earlier row.
      if (values.length < length)
        values = new Object[length];
      for (int i = 0; i < length; ++i)
      {
        values[i] = elementCodec.readElement(this);
      }      
    }
    return length;
  }

  @Override
  public Object getValue()
  {
    // cursor is reset only in readFrom; each call returns the next element and moves on by one.
    return values[cursor++];
  }
}

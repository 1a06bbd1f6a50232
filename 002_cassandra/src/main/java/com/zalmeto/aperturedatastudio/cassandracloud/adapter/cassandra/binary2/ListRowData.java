/*
 * Decodes a list-typed column value into an array of elements that getValue hands out one per
 * call. readFrom lets writeTo load the raw bytes and element count, then the element codec reads
 * each element in turn, advancing the shared read offset. The arrays are reused between rows and
 * only grow. In keyed mode each element's position is stored beside it.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraColumn;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.CassandraSqlException;
import com.zalmeto.aperturedatastudio.cassandrautil.Converter;

public class ListRowData extends RowDataBase
{
  private Object values[] = EMPTY_ARRAY;
  public static final int MODE_VALUES = 0;
  public static final int MODE_KEYS = 1;
  public static final int MODE_PAIRS = 2;
  private int cursor, limit ;
  // for collections
  Codec elementCodec;
  boolean keyed;
  private Object keys[] = EMPTY_ARRAY;

  public ListRowData(Converter context,CassandraColumn col,boolean keyed)
  {
    super(context);
    elementCodec = col.getCodec();
    this.keyed = keyed;
  }

  @Override
  public int readFrom(FrameReader fr,CassandraColumn col, boolean skip) throws CassandraSqlException
  {
    writeTo(fr);
    if (null == data)
      return 0;
    
    cursor = 0;
    // when keyed, values and their indexes are returned alternately
    limit = keyed ? 0 : Integer.MAX_VALUE;    
    if (0 != length)
    {
      if (values.length < length)
        values = new Object[length];
      if (keyed && (keys.length < length))
      {
        keys = new Object[length];
        limit = 0;
      }
      for (int i = 0; i < length; ++i)
      {
        values[i] = elementCodec.readElement(this);
        if (keyed)
          keys[i] = i;
      }      
    }
    return length;
  }

  @Override
  public Object getValue()
  {
    // Unkeyed, limit stays at Integer.MAX_VALUE, so only values are returned. Keyed, limit starts
    // at 0, so calls yield values[0], keys[0], values[1], keys[1], with cursor and limit taking
    // turns to move ahead.
    if (cursor <= limit)
      return values[cursor++];
    return keys[limit++];
  }
}

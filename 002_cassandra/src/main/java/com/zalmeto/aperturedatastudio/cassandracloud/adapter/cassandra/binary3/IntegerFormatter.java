/*
 * Writes an Integer decoded by the parent codec in decimal, or null when the read yields no value.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.IntegerCodec;

/**
 * Explicit deserializer for {@link Integer} type. 
 */
public class IntegerFormatter extends IntegerCodec {
  /**
   * Shared instance whose reader is a BigEndianIntReader handed to the parent codec.
   */
  public static IntegerFormatter INSTANCE = new IntegerFormatter(new BigEndianIntReader());

  ByteReader reader;

  IntegerFormatter(ByteReader reader) {
    super(reader);
  }

  @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    Integer v = read(task);
    if (v == null)
      str.append("null");
    else
      str.append(v);
  }

}

/*
 * Writes a Long decoded by the parent codec in decimal, or null when the read yields no value.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.LongCodec;

/**
 * Explicit deserializer for {@link Long} type. 
 */
public class LongFormatter extends LongCodec {
  /**
   * Shared instance whose reader is a BigEndianIntReader handed to the parent codec.
   */
  public static LongFormatter INSTANCE = new LongFormatter(new BigEndianIntReader());

  ByteReader reader;

  LongFormatter(ByteReader reader) {
    super(reader);
  }

  @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    Long v = read(task);
    if (v == null)
      str.append("null");
    else
      str.append(v);
  }


}

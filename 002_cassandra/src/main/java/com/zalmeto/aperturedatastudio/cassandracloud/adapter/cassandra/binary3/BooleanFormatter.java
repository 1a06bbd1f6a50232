/*
 * Writes a Boolean decoded by the parent codec as true or false, or as null when the read yields
 * no value.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.BooleanCodec;

/**
 * Explicit deserializer for {@link Boolean} type. 
 */
public class BooleanFormatter extends BooleanCodec {
  /**
   * Shared instance whose reader is a BigEndianIntReader handed to the parent codec.
   */
  public static BooleanFormatter INSTANCE = new BooleanFormatter(new BigEndianIntReader());

  ByteReader reader;

  BooleanFormatter(ByteReader reader) {
    super(reader);
  }

  @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    Boolean v = read(task);
    if (v == null)
      str.append("null");
    else
      str.append(v);
  }


}

/*
 * Writes a string read by the parent codec inside single quotes, or null without quotes when the
 * read yields no value.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.InetCodec;

/**
 * Explicit deserializer for {@link String} type. 
 */
public class TextFormatter extends InetCodec {
  /**
   * Shared instance whose reader is a BigEndianIntReader handed to the parent codec.
   */
  public static TextFormatter INSTANCE = new TextFormatter(new BigEndianIntReader());

  ByteReader reader;

  TextFormatter(ByteReader reader) {
    super(reader);
  }

  @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    String v = read(task);
    
    if (v == null)
      str.append("null");
    else
      str.append("'").append(v).append("'");
  }
}

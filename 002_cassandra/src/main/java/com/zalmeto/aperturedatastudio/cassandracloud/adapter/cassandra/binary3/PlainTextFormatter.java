/*
 * Writes a string read by the parent codec without quotes, or null when the read yields no value.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.UuidCodec;

/**
 * Deserializer for text values that are appended without surrounding quotes.
 */
public class PlainTextFormatter extends UuidCodec {
  public static PlainTextFormatter INSTANCE = new PlainTextFormatter(new BigEndianIntReader());

  ByteReader reader;

  PlainTextFormatter(ByteReader reader) {
    super(reader);
  }

  /**
   * The value goes in as it is, so abc is written abc rather than 'abc'.
   */
  @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    String v = read(task);
    if (v == null)
      str.append("null");
    else
      str.append(v);
  }
}

package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.StringCodec;

/**
 * Deserializer for text values that are formatted depending on their context:
 * inside a list they are surrounded by double quotes, otherwise by single quotes.
 */
public class AdaptiveTextFormatter extends StringCodec {
  public static AdaptiveTextFormatter INSTANCE = new AdaptiveTextFormatter(new BigEndianIntReader());

  ByteReader reader;

  AdaptiveTextFormatter(ByteReader reader) {
    super(reader);
  }

  @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    // The list flag, copied from the enclosing collection during its parse, picks the quote:
    // double quotes inside a list, single quotes otherwise. A null value stays unquoted.
    String v = read(task);
    if (v == null)
      str.append("null");
    else if(isList())
      str.append('"').append(v).append('"');
    else
      str.append('\'').append(v).append('\'');
  }
 }

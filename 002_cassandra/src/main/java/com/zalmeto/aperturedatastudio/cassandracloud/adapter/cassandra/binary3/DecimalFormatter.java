/*
 * Writes a BigDecimal decoded by the parent codec in its toString form, or null when the read
 * yields no value.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.DecimalCodec;

import java.math.BigDecimal;

/**
 * Explicit deserializer for {@link BigDecimal} type. 
 */
public class DecimalFormatter extends DecimalCodec {
  public static DecimalFormatter INSTANCE = new DecimalFormatter(new BigEndianIntReader());

  ByteReader reader;

  DecimalFormatter(ByteReader reader) {
    super(reader);
  }

  /**
   * append(Object) uses BigDecimal.toString, which can switch to exponent form: unscaled 1 with
   * scale -3 prints as 1E+3.
   */
  @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    BigDecimal v = read(task);
    if (v == null)
      str.append("null");
    else
      str.append(v);
  }

}

/*
 * Reads a timestamp straight from the task's frame reader. It reads a length int, then an
 * eight-byte long taken as milliseconds since the epoch, and writes it in single quotes through
 * java.sql.Timestamp, or as null when the value is missing.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary2.TimestampCodec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;

import java.sql.Timestamp;

/**
 * Deserializer for TIMESTAMP values, formatted as a {@link Timestamp} surrounded by single quotes.
 */
public class TimestampFormatter extends TimestampCodec {
  public static TimestampFormatter INSTANCE = new TimestampFormatter(new BigEndianIntReader());

  ByteReader reader;

  TimestampFormatter(ByteReader reader) {
    super(reader);
  }

  @SuppressWarnings("unused")
    @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    FrameReader frameReader = task.sourceNode;
      
    int n = frameReader.readInt();
    // A length of zero or less means no value, so no further bytes are read.
    if (n <= 0)
      str.append("null");
    else {
      if(n != 8)
        task.connect();
    
      long v = frameReader.readLong();
      // Timestamp.toString renders local time as yyyy-mm-dd hh:mm:ss.f, so a value of 1500 shows
      // the fraction .5.
      Timestamp ts = new Timestamp(v);
      str.append("'").append(ts).append("'");
    }
  }

}

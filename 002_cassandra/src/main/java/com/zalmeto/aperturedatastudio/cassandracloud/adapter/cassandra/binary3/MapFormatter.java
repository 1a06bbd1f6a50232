/*
 * Formats a map read from the task's frame reader as {k: v, ...}. parse must run first to build
 * codecs from the type string. appendTo then reads a byte length and a pair count, and alternates
 * the key and value codecs for each pair.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraSchema;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.TypeRegistry;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.FrameReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.SqlException;

import java.util.ArrayList;

/**
 * Deserializer for a MAP of any type. 
 */
public class MapFormatter extends Codec {
  ByteReader reader;
  /**
   * Index 0 holds the key codec and index 1 the value codec, so parse must find at least two.
   */
  ArrayList<Codec> elements;
  TypeRegistry registry;

  public MapFormatter(TypeRegistry registry,  ByteReader reader) {
    this.registry = registry;
    this.reader = reader;

    elements = new ArrayList<>();
  }

  @Override
  public int parse(final String type, final int typeIdx) {
    int i = typeIdx;
    char ch;

    while ((ch = type.charAt(i++)) != ')') {
      int typeEnd = CassandraSchema.findType(type, i);
      Codec elt = registry.lookup(type.substring(i, typeEnd));

      i = elt.parse(type, typeEnd);
      elt.setList(isList());

      elements.add(elt);
    }
    return i;
  }

  @Override
  public String format(AbstractConnectionTask task) throws SqlException {
    StringBuilder str = new StringBuilder();
    this.appendTo(task, str);
    return str.length() == 0 ? null : str.toString();
  }

  @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    FrameReader frameReader = task.sourceNode;
    int entryBytes = frameReader.readInt();

    // A zero length counts as present, so the pair count is still read.
    if (0 <= entryBytes) {
      Codec key = elements.get(0);
      Codec value = elements.get(1);
      char open = '{';
      str.append(open);

      int n = frameReader.readInt();
      // With no pairs the loop writes nothing, so {} is finished here.
      if (n == 0)
        str.append('}');

      for (int i = 0; i < n; i++) {
        key.appendTo(task, str);
        str.append(": ");
        value.appendTo(task, str);
        // Two pairs give {k1: v1, k2: v2}, with ", " between pairs and } after the last.
        char delim = i == n - 1 ? '}' : ',';
        if(delim == ',')
          str.append(", ");
        else
          str.append(delim);
      }
    } else if(str.length() > 0) {
      // A negative length adds nothing to an empty builder, so format returns null. Nested inside
      // other output, null is written.
      str.append("null");
    }
  }

}

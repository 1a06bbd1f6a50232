/*
 * Formats a list read from the task's frame reader as [a, b]. The first codec built by parse
 * writes every item, so parse must run before appendTo.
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
 * Deserializer for a LIST of any type.
 */
public class ListFormatter extends Codec {
  ByteReader reader;
  /**
   * Codecs parsed from the type string. Only the first is used when formatting, so parse must find
   * at least one.
   */
  ArrayList<Codec> elements;
  TypeRegistry registry;

  public ListFormatter(TypeRegistry registry,  ByteReader reader) {
    this.registry = registry;
    this.reader = reader;

    elements = new ArrayList<>();
  }

  @Override
  public int parse(final String type, final int typeIdx) {
    int i = typeIdx;
    char ch;

    // Each pass skips one separator char and parses one element type. The walk ends just past ')'
    // and returns that index.
    while ((ch = type.charAt(i++)) != ')') {
      int typeEnd = CassandraSchema.findType(type, i);
      Codec elt = registry.lookup(type.substring(i, typeEnd));

      i = elt.parse(type, typeEnd);
      // Nested codecs inherit this codec's list flag, which AdaptiveTextFormatter reads to choose
      // its quotes.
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

    // A zero length still counts as present here, so the item count is read next.
    if (0 <= entryBytes) {
      Codec f = elements.get(0);
      char open = '[';
      str.append(open);

      int n = frameReader.readInt();

      for (int i = 0; i < n; i++) {
        f.appendTo(task, str);
        char delim = i == n - 1 ? ']' : ',';
        if(delim == ',')
          str.append(", ");
        else
          str.append(delim);
      }
      if (n == 0)
        str.append(']');
    } else if(str.length() > 0) {
      str.append("null");
    }
  }
  
}

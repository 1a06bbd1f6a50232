/*
 * Formats a collection value read from the task's frame reader, using element codecs that parse
 * builds from a type string, so parse must run before appendTo. The first element codec's list
 * flag picks brackets or braces, and that one codec writes every item.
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
 * Deserializer for any type of COLLECTION. Lists are enclosed in brackets, other collections in braces.
 */
public class CollectionFormatter extends Codec {
  ByteReader reader;
  protected ArrayList<Codec> elements;
  TypeRegistry registry;

  public CollectionFormatter(TypeRegistry registry, ByteReader reader) {
    this.registry = registry;
    this.reader = reader;

    elements = new ArrayList<>();
  }

  @Override
  public int parse(final String type, final int typeIdx) {
    int i = typeIdx;
    char ch;

    // Each pass skips one separator and parses one element type. The loop stops past ')' and
    // returns that index.
    while ((ch = type.charAt(i++)) != ')') {
      int typeEnd = CassandraSchema.findType(type, i);
      Codec elt = registry.lookup(type.substring(i, typeEnd));

      i = elt.parse(type, typeEnd);
      // Nested codecs inherit this list flag, which AdaptiveTextFormatter reads to choose its
      // quotes.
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

    if (0 < entryBytes) {
      Codec f = elements.get(0);
      char open = f.isList() ? '[' : '{';
      str.append(open);

      int n = frameReader.readInt();

      for (int i = 0; i < n; i++) {
        f.appendTo(task, str);
        // Three items give [a, b, c]: ", " goes between items and the closing bracket goes after
        // the last.
        char delim = i == n - 1 ? (f.isList() ? ']' : '}') : ',';
        if(delim == ',')
          str.append(", ");
        else
          str.append(delim);
      }
      // Zero items skip the loop, so the value is closed here as [] or {}.
      if (n == 0)
        str.append(f.isList() ? ']' : '}');
    } else if(str.length() > 0) {
      str.append("null");
    }
  }

}

/*
 * Formats or extracts a tuple whose member codecs parse builds from a type string, in type order.
 * appendTo reads a byte length from the task's frame reader and writes each member through its
 * codec as (a, b). getValue instead reads all members into a cache and returns one by 1-based
 * position.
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
 * Deserializer for a TUPLE of any size or composition. 
 */
public class TupleFormatter extends Codec {
  ByteReader reader;
  /**
   * Member codecs in declaration order, filled by parse or addElement.
   */
  ArrayList<Codec> elements;
  /**
   * Cache filled by getValue and sized to the member count at first use.
   */
  Object[] values;

  TypeRegistry registry;

  public TupleFormatter(TypeRegistry registry, ByteReader reader) {
    this.registry = registry;
    this.reader = reader;

    elements = new ArrayList<>();
  }

  @Override
  public int parse(final String type, final int typeIdx) {
    int i = typeIdx;
    char ch;

    // Uses the same separator-skipping walk as the collection codecs, but members keep their own
    // list flag because setList is not called.
    while ((ch = type.charAt(i++)) != ')') {
      int typeEnd = CassandraSchema.findType(type, i);
      Codec elt = registry.lookup(type.substring(i, typeEnd));

      i = elt.parse(type, typeEnd);

      elements.add(elt);
    }
    return i;
  }

  @Override
  public void addElement(Codec f) {
    elements.add(f);
  }

  /**
   * i is 1-based. For a tuple of int and text, getValue(task, 2, true) reads both members and
   * returns the text. A later call with skipOK false and i 1 returns the cached int without
   * reading. A call with skipOK false must follow one with true, or the cache is still null.
   */
  @Override
  public Object getValue(AbstractConnectionTask task, int i, boolean skipOK) throws SqlException {
    //if(skipOK), every member of the tuple is read out; otherwise the cached values are returned
    if (skipOK) {
      int n = elements.size();

      if (values == null) 
        values = new Object[n];
      
      // A length of zero or less reads no member bytes: an absent tuple has null members.
      if(0 < task.sourceNode.readInt()) {
        for (int j = 0; j < n; j++) {
          values[j] = elements.get(j).read(task);
        }
      } else
        java.util.Arrays.fill(values, null);
    }

    return values[i - 1];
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
      char open = '(';
      str.append(open);
      
      int n = elements.size();

      for (int i = 0; i < n; i++) {
        elements.get(i).appendTo(task, str);

        // Two members give (a, b): ", " goes between members and ) after the last.
        char delim = i == n - 1 ? ')' : ',';
        if(delim == ',')
          str.append(", ");
        else
          str.append(delim);
      }
    } else if(str.length() > 0)
      str.append("null");
  }

}

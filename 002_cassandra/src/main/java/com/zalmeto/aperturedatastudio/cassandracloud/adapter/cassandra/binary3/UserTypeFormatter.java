/*
 * Formats a user-defined value as {name: value, ...}. parse reads name:type pairs from the type
 * string into two index-aligned lists. appendTo reads a byte length from the task's frame reader
 * and writes each field name followed by its codec's output, in the same order.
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
 * Deserializer for a user-defined type.  The type may be of any complexity.
 */
public class UserTypeFormatter extends Codec {
  ArrayList<Codec> values;
  ArrayList<String> names;
  ByteReader reader;

  TypeRegistry registry;

  public UserTypeFormatter(TypeRegistry registry,  ByteReader reader) {
    this.registry = registry;
    this.reader = reader;

    values = new ArrayList<>();
    names = new ArrayList<>();
  }

  @Override
  public int parse(final String type, final int typeIdx) {
    // Scanning starts after the first '(' at or past typeIdx, so any text between typeIdx and that
    // '(' is skipped.
    int i = type.indexOf('(', typeIdx) + 1;

    // ch starts as '(', so the first field is always parsed. After each field the next char is
    // consumed, and the loop ends on ')' and returns the index just past it.
    for (char ch = '('; ch != ')'; ch = type.charAt(i++)) {
      // Each field is written name:type, and the name runs up to the next ':'.
      int nameEnd = type.indexOf(':', i);
      names.add(type.substring(i, nameEnd));

      int typeStart = nameEnd + 1;
      int typeEnd = CassandraSchema.findType(type, typeStart);
      Codec elt = registry.lookup(type.substring(typeStart, typeEnd));

      i = elt.parse(type, typeEnd);

      values.add(elt);
    }
    return i;
  }

  @Override
  public String format(AbstractConnectionTask task) throws SqlException {
    StringBuilder str = new StringBuilder();
    this.appendTo(task, str);
    return str.length() == 0 ? null: str.toString();
  }

  @Override
  public void appendTo(AbstractConnectionTask task, StringBuilder str) {
    FrameReader frameReader = task.sourceNode;
    int entryBytes = frameReader.readInt();

    if (0 < entryBytes) {
      char open = '{';
      str.append(open);

      int n = names.size();

      for (int i = 0; i < n; i++) {
        str.append(names.get(i)).append(": "); 
        values.get(i).appendTo(task, str);
        // Fields a and b whose codecs print 1 and 2 give {a: 1, b: 2}.
        char delim = i == n - 1 ? '}' : ',';
        if(delim == ',') 
          str.append(", ");
        else
          str.append(delim);
      }
    } else if(str.length() > 0) {
      // A zero or negative length leaves a top-level builder empty, so format returns null. Nested
      // inside other output, null is written.
      str.append("null");
    } 
  }
  
}

/*
 * Gathers distinct values in a HashSet through addValue and hands them out as arrays. readValues
 * converts values only when the requested type differs from the stored type; readAll returns them
 * unconverted. Because the set is unordered, array order is not stable between calls.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.Preconditions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * ValueReader that holds a set of collected values.
 */
public class ValueCollector implements ValueReader {

  static String footprint = "$Revision$";

  /**
   * One of QueryNode constants.
   */
  public final int kind;

  /**
   * The type of the collected values.
   */
  private final ColumnType type;

  /**
   * Stores the collected values.
   */
  private final HashSet<Object> values = new HashSet<Object>();

  /**
   *
   * @param queryType see QueryNode queryType constants
   */
  public ValueCollector(int queryType, AggregateContext format) {
    kind = queryType;
    // The format must be a ColumnType, or construction fails with a cast error.
    type = (ColumnType) format;
  }

  @Override
  public Object readValue(AbstractPhoenixAdapter reader, AggregateContext format)
      throws SqlException {
    Preconditions.requireTrue(false);
    return readValues(reader, format);
  }

  @Override
  public Object readObject(AbstractPhoenixAdapter reader) throws SqlException {
    Preconditions.requireTrue(false);
    return readAll(reader);
  }

  @Override
  public Object[] readValues(AbstractPhoenixAdapter reader, AggregateContext format)
      throws SqlException {
    // This is an identity check: a separate but equal type object still goes through conversion.
    if (format != type) {
      ArrayList<Object> list = new ArrayList<Object>();
      Iterator<Object> iterator = values.iterator();
      while (iterator.hasNext()) {
        Object value = iterator.next();
        // Null entries are dropped here, but readAll keeps them.
        if (value != null) {
          try {
            value = ((ColumnType) format)
                .convertValue(reader.getOwnerSession(), value, (ColumnType) format);
            list.add(value);
          } catch (SqlException e) {
            // A SqlException with code -3401 keeps the original unconverted value; any other
            // failure drops it. For example, with three non-null values where one fails otherwise,
            // the result has length 2.
            if (e.getCode() == -3401) {
              list.add(value);
            }
          } catch (Exception e) {
            // values that cannot be converted are skipped
          }
        }
      }
      return list.toArray(new Object[list.size()]);
    }
    return readAll(reader);
  }

  @Override
  public Object[] readAll(AbstractPhoenixAdapter reader) throws SqlException {
    // Duplicates equal by equals() are stored once, so adding the same value twice gives an array
    // of length 1.
    Object[] ret = new Object[values.size()];
    values.toArray(ret);
    return ret;
  }

  public ColumnType getType() {
    return type;
  }

  public void addValue(Object value) {
    values.add(value);
  }

  public void clear() {
    values.clear();
  }

  public int size() {
    return values.size();
  }

  @Override
  public boolean isSupported(int queryType) {
    // Always false, whatever the query type.
    return false;
  }

  @Override
  public AggregateContext getValueType() {
    return getType();
  }
}

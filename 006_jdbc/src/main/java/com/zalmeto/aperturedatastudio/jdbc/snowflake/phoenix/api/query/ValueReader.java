package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/**
 * The ValueReader is defined based on a data source. It determines how
 * values are read from streams or direct IO and converted into other types. It
 * must also be able to convert non-streamed types into objects for mismatched
 * IO-based to non-IO values.
 * 
 */
public interface ValueReader {
  /**
   * Source code revision tracking string
   */
  static String footprint = "$Revision$";
  
  /**
   * Read the value from the DataReader using correct field type. This does
   * not convert any types between Phoenix types.
   * 
   * @param source data read for the query
   * @param context the aggregate context to use in reading
   * @return Object result of the read
   */
  Object readValue(AbstractPhoenixAdapter source, AggregateContext context);

  /**
   * This method reads the value from the DataReader using correct field type.
   * This is used when values are not converted between types.
   * 
   * @param source the PhoenixAbstractReader to be used
   * @return value an object from the AbstractPhoenixAdapter
   * @throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException
   *             object could not be streamed into an in-memory object
   */
  Object readObject(AbstractPhoenixAdapter source) throws SqlException;

  /**
   * Retrieve the value type information for this value retrieved from the
   * reader.
   * 
   * @return AggregateContext
   */
  AggregateContext getValueType();

  /**
   * Read a set of values into a new array. This is used to read a record in one
   * shot. If a value type has multiple fields (eg. a group), then each slot
   * the ValueReader references within the DataReader is filled within the array.
   * 
   * @param source the data to create the new array from
   * @param context the aggregate context to use in reading
   * @return the array with values read from the DataReader
   */
  Object[] readValues(AbstractPhoenixAdapter source, AggregateContext context);

  /**
   * This method reads all values from the reader and returns
   * the values in an object array.
   * 
   * @param source the AbstractPhoenixAdapter to read from
   * @return Object [] the full array of values read from the reader
   * @throws com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException if the reader cannot be converted into an array
   */
  Object[] readAll(AbstractPhoenixAdapter source) throws SqlException;
  
  /**
   * This method allows ignoring columns with an unsupported data type when 
   * scanning the table.
   * 
   * @param index index of the column being read.
   * @return boolean flag on whether the column is able to be read. 
   */
  boolean isSupported(int index);

}

/*
 * Reads one string column of a columnar result batch and exposes each row through the byte-backed
 * base class. The call for row 0 validates the header, reads every value fully into its own array,
 * then reads the null mask and two closing zero bytes. Each call points the inherited data and
 * dataLength at the selected row, and getString decodes those bytes with the connection's
 * character decoder.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ByteBackedValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.DriverConfig;

import java.sql.SQLException;

// STRING_TYPE
public class StringColumn extends ByteBackedValue implements TypedValue {

   /**
    * Holds each row's bytes, with null for empty values. Nothing here limits a value's size.
    */
   byte[][] rawValues;
   byte[] nullMask;
   /**
    * Taken from the connection's transport at construction and used only by getString.
    */
   DriverConfig charDecoder;

   public StringColumn(HoneycombStatement s, BufferOptions options, int defaultSize) {
      super(s, 160, defaultSize);
      charDecoder = ((HiveConnection) s.owner).transport.charDecoder;
   }

   @Override
   public int getType() {
      return type;
   }

   @Override
   public int readValue(int rowPos, boolean moreRows)
            throws SQLException {
      // The local PacketReader comes from the inherited reader field, which is also cast to
      // Server2Operation when a check fails.
      PacketReader reader = this.reader.reader;
      int count = 1;

      if (0 == rowPos) {
         // check the column header
         if (12 != reader.readByte() ||
             7  != reader.readShort() ||
             15 != reader.readByte() ||
             1  != reader.readShort() ||
             11 != reader.readByte()) {

            ((Server2Operation) this.reader).readWithTimeout();
            throw ((Server2Operation) this.reader).statement.transport.exceptions.createException(7001);
         }

         count = reader.readInt();

         if (count > 0)
         {
            rawValues = new byte[count][];
            for (int i = 0; i < count; ++i) {
               int length = reader.readInt();
               if (length > 0) {
                  rawValues[i] = new byte[length];
                  reader.readBytes(rawValues[i], 0, rawValues[i].length);
               } else
                  rawValues[i] = null;
            }
         }
         else
            rawValues = null;

         if (11 != reader.readByte() ||
             2  != reader.readShort()) {   // null mask

            ((Server2Operation) this.reader).readWithTimeout();
            throw ((Server2Operation) this.reader).statement.transport.exceptions.createException(7001);
         }

         int length = reader.readInt();
         if (length > 0) {
            nullMask = new byte[length];
            reader.readBytes(nullMask, 0, nullMask.length);
         } else
            nullMask = null;

         if (0 != reader.readByte() || 0 != reader.readByte()) {

            ((Server2Operation) this.reader).readWithTimeout();
            throw ((Server2Operation) this.reader).statement.transport.exceptions.createException(7001);
         }
      }

      if (null != rawValues) {
         // For a null or empty entry, only dataLength is cleared. data keeps the previous row's
         // array, but with length 0 nothing of it is decoded.
         if (rawValues[rowPos] != null) {
            this.data = rawValues[rowPos];
            dataLength = this.data.length;
         } else
            dataLength = 0;
         // Same null rule as the other columns: an empty value is null only if the mask marks it.
         valueIsNull = (null == rawValues[rowPos] && isNullAt(nullMask, rowPos));
      } else
         valueIsNull = true;

      return count;
   }

   @Override
   public String getString(int columnNumber, BaseExceptions exceptions) throws SQLException {
      String result = null;

      if (valueIsNull) {
         return null;
      }

      try {
         // Decodes just the first dataLength bytes. A ConversionException from the decoder is
         // wrapped into a SQLException.
         result = charDecoder.decode(data, 0, dataLength);
      } catch (ConversionException outCode) {
         throw exceptions.wrapException(outCode);
      }

      return result;
   }
}

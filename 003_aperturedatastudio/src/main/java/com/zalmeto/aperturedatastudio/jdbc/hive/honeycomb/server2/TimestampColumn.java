/*
 * Reads timestamp text values of a columnar result batch and turns them into strings,
 * DateTimeValue objects, and java.sql Timestamp, Date and Time values. Each readValue call works
 * like the string columns: the call for row 0 reads every value's bytes and the null mask, and
 * later calls select a row into the inherited data and dataLength. getString normalizes the text
 * to a fixed 29-char form, while the Timestamp, Date and Time getters call parseFields.
 * parseFields reads digits at fixed positions into the shared year-to-nanos fields, and the
 * getters then build their results from those fields.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.TimestampValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.TypedValue;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

//TIMESTAMP_TYPE
public class TimestampColumn extends TimestampValue implements TypedValue {

   ResponseHandler handler;

   byte[][] rawValues;
   byte[] nullMask;

   /**
    * Allocated on the first call and reused for every later row, so getString works in one buffer.
    */
   char[] timestampBuffer;

   /**
    * Scratch fields that parseFields fills fresh for the current row before each typed getter
    * reads them.
    */
   int      year;
   int      month;
   int      day;
   int      hour;
   int      minute;
   int      second;
   int      nanos;

   public TimestampColumn(HoneycombStatement s, BufferOptions options) {
      super(((HiveConnection) s.owner).connection, 168, 30);
      handler = s.handler;
   }

   public TimestampColumn(HiveConnection c, BufferOptions options) {
      super(c.connection, 168, 30);
      handler = c.serverProtocol;
   }

   public TimestampColumn(TimestampColumn that) {
      super(that.connection, that.type, 30);

      handler = that.handler;

      // An exception from copyFrom is ignored, leaving the copy with whatever state was set before
      // the failure.
      try {
         this.copyFrom(that);
      } catch (Exception e) {}
   }

   @Override
   public CommandHandler copy() throws SQLException {
      return new TimestampColumn(this);
   }

   @Override
   public int getType() {
      return type;
   }

   @Override
   public int readValue(int rowPos, boolean moreRows)
            throws SQLException {

      PacketReader reader = handler.reader;
      int count = 1;

      if (0 == rowPos) {
         // check the column header
         if (12 != reader.readByte() ||
             7  != reader.readShort() ||
             15 != reader.readByte() ||
             1  != reader.readShort() ||
             11 != reader.readByte()) {

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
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

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
         }

         int length = reader.readInt();
         if (length > 0) {
            nullMask = new byte[length];
            reader.readBytes(nullMask, 0, nullMask.length);
         } else
            nullMask = null;

         if (0 != reader.readByte() || 0 != reader.readByte()) {

            ((Server2Operation) handler).readWithTimeout();
            throw ((Server2Operation) handler).statement.transport.exceptions.createException(7001);
         }
      }

      if (null != rawValues) {
         if (rawValues[rowPos] != null) {
            this.data = rawValues[rowPos];
            dataLength = this.data.length;
         } else
            dataLength = 0;

         valueIsNull = (null == rawValues[rowPos] && isNullAt(nullMask, rowPos));
      } else
         valueIsNull = true;

      return count;
   }

   @Override
   public String getString(int columnNumber, BaseExceptions exceptions) throws SQLException {

      if (valueIsNull) {
         return null;
      }

      final int EXPECTED_LENGTH = 29;

      //Need to transform the byte[] into an adequate format of the form yyyy-MM-dd HH:mm:ss.fffffffff
      if (timestampBuffer == null)
         timestampBuffer = new char[EXPECTED_LENGTH];

      int pos = 0;
      // Only the first 29 bytes are copied. Each byte becomes one char directly, which suits digit
      // and separator text.
      int len = Math.min(dataLength, EXPECTED_LENGTH);
      while (pos < len) {
         timestampBuffer[pos] = (char) data[pos++];
      }

      // Pads a short value with '0'. For example, 19 bytes in yyyy-MM-dd HH:mm:ss form gain nine
      // zero digits, and a fraction of ".5" becomes ".500000000".
      while (pos < EXPECTED_LENGTH) {
         timestampBuffer[pos++] = '0';
      }

      //it should always be at position `19`
      timestampBuffer[19] = '.';

      // Index 19 is overwritten with '.' even when the value had no fraction, so the result always
      // has a nine-digit fraction part.
      return new String(timestampBuffer, 0, EXPECTED_LENGTH);
   }

   @Override
   public DateTimeValue getDateTimeValue(int columnNumber, BaseExceptions exceptions) throws SQLException {

      if (valueIsNull) {
         return null;
      }

      // The column number passed here is not used by getString, which returns the padded 29-char
      // form.
      String timestampStr = getString(30, exceptions);
      DateTimeValue result = null;
      // The value -9999 selects DateTimeValue.parse on the trimmed text. Any other value selects
      // valueOf in the connection's context.
      if (columnNumber != -9999) {
         result = DateTimeValue.valueOf(timestampStr, this.connection);
      } else {
         result = DateTimeValue.parse(timestampStr.trim());
      }
      return result;
   }

   /**
    * Reads two-digit groups at fixed offsets and skips one separator between groups, which leaves
    * pos at 19 after the seconds. The data must hold at least 19 bytes.
    */
   void parseFields() {
      int len = dataLength;
      int pos = 0;
      year = 1000 * (data[pos++] - '0') + 100 * (data[pos++] - '0') + 10 * (data[pos++] - '0') + (data[pos++] - '0');
      ++pos;
      month = 10 * (data[pos++] - '0') + (data[pos++] - '0');
      ++pos;
      day = 10 * (data[pos++] - '0') + (data[pos++] - '0');
      ++pos;
      hour = 10 * (data[pos++] - '0') + (data[pos++] - '0');
      ++pos;
      minute = 10 * (data[pos++] - '0') + (data[pos++] - '0');
      ++pos;
      second = 10 * (data[pos++] - '0') + (data[pos++] - '0');

      nanos = 0;

      // Anything after the seconds is taken as a separator followed by fraction digits.
      if (pos < len) {
         ++pos;

         int digits = len - pos;
         int value = 0;
         for (int i = 1; i <= digits; ++i)
            value = (value * 10) + (data[pos++] - '0');

         nanos = value;
         // Scales the fraction up to nine digits. For example, "123" gives the value 123, which is
         // multiplied by 10 six times to make 123000000 nanos.
         for (int i = 9; i > digits; --i)
            nanos *= 10;
      }
   }

   @Override
   public Timestamp getTimestamp(Calendar cal, BaseExceptions exceptions) throws SQLException {
      if (valueIsNull) {
         return null;
      }
      parseFields();

      // Clearing the calendar drops any leftover millisecond field, so only the parsed fields
      // count. The month is reduced by one because Calendar months start at 0.
      cal.clear();
      cal.set(year, month - 1, day, hour, minute, second);
      Timestamp result = new Timestamp(cal.getTimeInMillis());
      // The whole fractional second comes from nanos, which replaces the millisecond part of the
      // calendar-based time.
      result.setNanos(nanos);

      return result;
   }

   @Override
   public Date getDate(int columnNumber, BaseExceptions excCodes) throws SQLException {
      if (valueIsNull) {
         return null;
      }
      parseFields();

      // The deprecated constructor takes the year minus 1900 and a zero-based month, and applies
      // the JVM's default time zone.
      return new Date(year - 1900, month - 1, day);
   }

   @Override
   public Date getDate(int columnNumber, Calendar cal, BaseExceptions excCodes) throws SQLException {
      if (valueIsNull) {
         return null;
      }
      parseFields();

      cal.clear();
      cal.set(year, month - 1, day, hour, minute, second);
      return new Date(cal.getTimeInMillis());
   }

   @Override
   public Time getTime(int columnNumber, BaseExceptions excCodes) throws SQLException {
      if (valueIsNull) {
         return null;
      }
      parseFields();

      // The deprecated constructor keeps only the hour, minute and second. The date part is the
      // epoch day in the default time zone.
      return new Time(hour, minute, second);
   }

   @Override
   public Time getTime(int columnNumber, Calendar cal, BaseExceptions excCodes) throws SQLException {
      if (valueIsNull) {
         return null;
      }
      parseFields();

      cal.clear();
      // The date part is pinned to the epoch day so that only the time of day, in the calendar's
      // zone, decides the millis.
      cal.set(1970, 0, 1, hour, minute, second);
      return new Time(cal.getTimeInMillis());
   }
}

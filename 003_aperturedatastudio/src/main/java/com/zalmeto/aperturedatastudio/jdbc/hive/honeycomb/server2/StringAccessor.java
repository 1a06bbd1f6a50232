/*
 * Decodes a column of string values as raw byte arrays and converts the current row's text to
 * numeric and boolean types on demand. readValue for row 0 reads the whole batch, each value
 * length-prefixed, plus the null flags. Every call then points data and dataLength at the selected
 * row for the inherited string handling. The numeric getters parse the text, most through
 * getDouble, and check the target type's range before narrowing.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.BufferOptions;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ByteBackedValue;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HoneycombStatement;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;

import java.math.BigDecimal;
import java.sql.SQLException;

public class StringAccessor extends ByteBackedValue {
   Exception pendingError;
   /**
    * One array per row of the batch, null for rows sent with zero or negative length.
    */
   byte[][] segments;
   byte[] flags;

   public StringAccessor(HoneycombStatement honeycombStatement, BufferOptions bufferOptions) {
      super(honeycombStatement, 170, 40);
   }

   public StringAccessor(HiveConnection hiveConnection, BufferOptions bufferOptions) {
      super(hiveConnection, 170, 40);
   }

   /**
    * Copy constructor used by copy(). It sizes the new accessor with the original's dataLength and
    * takes the rest of its state through copyFrom, discarding any exception from it.
    */
   public StringAccessor(StringAccessor stringAccessor) {
      super((HiveConnection)stringAccessor.connection.owner, 170, stringAccessor.dataLength);

      try {
         this.copyFrom(stringAccessor);
      } catch (Exception e) {
         ;
      }

   }

   @Override
   public CommandHandler copy() throws SQLException {
      return new StringAccessor(this);
   }

   @Override
   public int readValue(int fillRow, boolean checkType) throws SQLException {
      int size = 1;
      PacketReader reader = this.reader.reader;
      if ((0 == fillRow)) {
         // Only row 0 reads from the stream; the marker checks here and after the values make a
         // malformed block fail with error 7001 after readWithTimeout is called.
         if ((12 != reader.readByte()) || (7 != reader.readShort()) || (15 != reader.readByte()) || (1 != reader.readShort()) || (11 != reader.readByte())) {
            ((Server2Operation)this.reader).readWithTimeout();
            throw ((Server2Operation)this.reader).statement.connection.exceptions.error(7001);
         }

         // Row count, returned for row 0; later rows return 1.
         size = reader.readInt();
         if ((size > 0)) {
            this.segments = new byte[size][];

            for (int ix = 0; (ix < size); ++ix) {
               int length = reader.readInt();
               if ((length > 0)) {
                  this.segments[ix] = new byte[length];
                  reader.readBytes(this.segments[ix], 0, this.segments[ix].length);
               } else {
                  this.segments[ix] = null;
               }
            }
         } else {
            this.segments = (byte[][])null;
         }

         if (((11 != reader.readByte()) || (2 != reader.readShort()))) {
            ((Server2Operation)this.reader).readWithTimeout();
            throw ((Server2Operation)this.reader).statement.connection.exceptions.error(7001);
         }

         int flagCount = reader.readInt();
         if ((flagCount > 0)) {
            this.flags = new byte[flagCount];
            reader.readBytes(this.flags, 0, this.flags.length);
         } else {
            this.flags = null;
         }

         if ((0 != reader.readByte()) || (0 != reader.readByte())) {
            ((Server2Operation)this.reader).readWithTimeout();
            throw ((Server2Operation)this.reader).statement.connection.exceptions.error(7001);
         }
      }

      if (null != this.segments) {
         if (this.segments[fillRow] != null) {
            this.dataLength = this.segments[fillRow].length;
            this.data = this.segments[fillRow];
         } else {
            // An empty or null row sets dataLength to 0 and leaves data as it was.
            this.dataLength = 0;
         }

         // Null needs both a missing segment and a set flag, so an unflagged empty string stays a
         // non-null empty value.
         this.isNull = ((this.segments[fillRow] == null) && (this.isNullAt(this.flags, fillRow)));
      } else {
         this.isNull = true;
      }

      return size;
   }

   @Override
   public final BigDecimal getBigDecimal(BaseExceptions baseExceptions) throws SQLException {
      return this.isNull ? null : new BigDecimal(this.getString(-1, baseExceptions));
   }

   @Override
   public final boolean getBoolean(BaseExceptions baseExceptions) throws SQLException {
      if (this.isNull) {
         return false;
      }

      // Text equal to true or false in any case, after trimming, is parsed directly. Anything else
      // goes through getDouble, so "0.0" gives false and "2" gives true, while non-numeric text
      // makes Double.parseDouble throw NumberFormatException.
      String text = this.getString(Integer.MAX_VALUE, baseExceptions).trim();
      if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)) {
         return Boolean.parseBoolean(text);
      }

      return 0.0D != this.getDouble(baseExceptions);
   }

   @Override
   public final byte getByte(BaseExceptions baseExceptions) throws SQLException {
      if (this.isNull) {
         return 0;
      } else {
         double doubleValue = this.getDouble(baseExceptions);
         // Values are truncated toward zero after the range check: "12.9" gives 12, while "200"
         // lies outside -128..127 and raises error 6104 with SQLState 22007.
         if (!(doubleValue < -128.0D) && !(doubleValue > 127.0D)) {
            return (byte)((int)doubleValue);
         } else {
            throw baseExceptions.createException(6104, "22007");
         }
      }
   }

   @Override
   public double getDouble(BaseExceptions baseExceptions) throws SQLException {
      return this.isNull ? 0.0D : Double.parseDouble(this.getString(Integer.MAX_VALUE, baseExceptions));
   }

   @Override
   public float getFloat(BaseExceptions baseExceptions) throws SQLException {
      // Narrows the parsed double, so text beyond float range becomes infinity.
      return this.isNull ? 0.0F : (float)this.getDouble(baseExceptions);
   }

   @Override
   public final int getInt(BaseExceptions baseExceptions) throws SQLException {
      if (this.isNull) {
         return 0;
      } else {
         double doubleValue = this.getDouble(baseExceptions);
         // Same rule for int: "-3.7" gives -3, and "2147483648" is rejected.
         if (!(doubleValue < -2.147483648E9D) && !(doubleValue > 2.147483647E9D)) {
            return (int)doubleValue;
         } else {
            throw baseExceptions.createException(6104, "22007");
         }
      }
   }

   @Override
   public final long getLong(BaseExceptions baseExceptions) throws SQLException {
      if (this.isNull) {
         return 0L;
      } else {
         String text = this.getString(Integer.MAX_VALUE, baseExceptions).trim();
         // BigDecimal is tried first so that long values beyond double's 53-bit precision stay
         // exact; "9007199254740993" returns that number, which a double would round. Fractions
         // are truncated, so "12.7" gives 12.
         try {
            return new BigDecimal(text).toBigInteger().longValueExact();
         } catch (NumberFormatException | ArithmeticException e) {
            ;
         }

         // Text BigDecimal cannot parse, or a value outside long range, falls back to getDouble
         // and this range check.
         double doubleValue = this.getDouble(baseExceptions);
         if (!(doubleValue < -9.223372036854776E18D) && !(doubleValue > 9.223372036854776E18D)) {
            return (long)doubleValue;
         } else {
            throw baseExceptions.createException(6104, "22007");
         }
      }
   }

   @Override
   public final short getShort(BaseExceptions baseExceptions) throws SQLException {
      if (this.isNull) {
         return 0;
      } else {
         double doubleValue = this.getDouble(baseExceptions);
         // Truncates after checking -32768..32767; "40000" raises error 6104.
         if (!(doubleValue < -32768.0D) && !(doubleValue > 32767.0D)) {
            return (short)((int)doubleValue);
         } else {
            throw baseExceptions.createException(6104, "22007");
         }
      }
   }
}

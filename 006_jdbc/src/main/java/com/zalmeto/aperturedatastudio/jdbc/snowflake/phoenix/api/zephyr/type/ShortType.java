/*
 * Converts short-integer column values between engine text and Java Integer, checking each value
 * against the signed 16-bit range. Parsing goes through parseShort, which trims a fraction made
 * only of zeros, reads the text as a long and then range-checks it. The generic entry points cast
 * their arguments and hand off to parseShort, formatShort, formatNullable or toPlainString. Values
 * outside the range raise a session range error that carries the bound they crossed.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;

public class ShortType extends AbstractValueConverter {
   /**
    * Shared instance; the class holds no per-object state.
    */
   public static final ShortType INSTANCE = new ShortType();
   private static final long SHORT_MIN = -32768L;
   private static final long SHORT_MAX = 32767L;

   /**
    * Expects value to be a String; for example "120.00" gives 120, while "-40000" raises a range
    * error naming -32768.
    */
   public Integer parseShort(Object value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
      String str = (String)value;
      // Only text that contains a dot is trimmed. The backward walk over zeros stops at the dot at
      // the latest, so the index never drops below zero.
      if (str.indexOf(46) > -1) {
         int charAt = str.length() - 1;

         while(charAt >= 0 && str.charAt(charAt) == '0') {
            --charAt;
         }

         // The dot is cut only when everything after it was zero: "7.0" becomes "7", but "7.50"
         // stays as it is and then fails long parsing.
         if (str.charAt(charAt) == '.') {
            str = str.substring(0, charAt);
         }
      }

      long val;
      try {
         val = Long.valueOf(str);
      } catch (NumberFormatException e) {
         // Unparseable text, including numbers too large for a long, gives null on lenient or
         // nullable columns and a field syntax error otherwise.
         if (!column.isLenient() && !column.getType().isNullable()) {
            throw PhoenixErrorFactory.createFieldSyntaxError(session, column, e, null);
         } else {
            return null;
         }
      }

      // The check runs on the long before narrowing, so a large value is rejected rather than
      // wrapped.
      if (val < -32768L) {
         throw session.getError().createRangeError(str, -32768L);
      } else if (val > 32767L) {
         throw session.getError().createRangeError(str, 32767L);
      } else {
         return ValueConverter.intFromLong(val);
      }
   }

   /**
    * Serves toObject and getObject: the value is range-checked, then returned as its decimal text.
    */
   public Object formatShort(Integer value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
      if (value < -32768L) {
         throw session.getError().createRangeError(value, -32768L);
      } else if (value > 32767L) {
         throw session.getError().createRangeError(value, 32767L);
      } else {
         return Integer.toString(this.toInt(value, column, session));
      }
   }

   public Object formatNullable(Integer value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
      // A null value becomes the literal text "null" or an empty string, depending on the column
      // type's null format.
      if (value == null) {
         if (column.getType().getNullFormat() == AbstractColumnType.NULL_TYPE_ONE || column.getType().getNullFormat() == AbstractColumnType.NULL_TYPE_TWO) {
            return "null";
         }

         if (column.getType().getNullFormat() == AbstractColumnType.EMPTY_TYPE) {
            return "";
         }
      }

      if (value < -32768L) {
         throw session.getError().createRangeError(value, -32768L);
      } else if (value > 32767L) {
         throw session.getError().createRangeError(value, 32767L);
      } else {
         return Integer.toString(value);
      }
   }

   /**
    * Delegates straight to ValueFormatter and skips the range check that the other output paths
    * make.
    */
   public String toPlainString(Integer value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
      return ValueFormatter.format(value);
   }

   @Override
   public int toInt(Object value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
      return (Integer)value;
   }

   @Override
   public Object toDisplayString(Object value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
      return this.formatNullable((Integer)value, column, session);
   }

   @Override
   public Object toObject(Object value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
      return this.formatShort((Integer)value, column, session);
   }

   @Override
   public String getText(Object value, Object column, Object session) throws PhoenixException {
      return this.toPlainString((Integer)value, (NativeColumn)column, (AbstractPhoenixSession)session);
   }

   @Override
   public Object getDisplayString(Object value, Object column, Object session) throws PhoenixException {
      return this.formatNullable((Integer)value, (NativeColumn)column, (AbstractPhoenixSession)session);
   }

   @Override
   public Object getObject(Object value, Object column, Object session) throws PhoenixException {
      return this.formatShort((Integer)value, (NativeColumn)column, (AbstractPhoenixSession)session);
   }

   @Override
   public Object parseObject(Object value, Object column, Object session) throws PhoenixException {
      return this.parseShort(value, (NativeColumn)column, (AbstractPhoenixSession)session);
   }
}

/*
 * Parses time column text into IntSeconds and picks the route by whether the column has a format.
 * Without a format, text shaped like a clock time goes to parseTime and any other text goes to the
 * inherited parser. With a format, DateType.parseDate turns the text into milliseconds, which
 * become a time value.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.IntSeconds;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;

import java.text.ParseException;
import java.util.regex.Pattern;

public class TimeType extends TimeValueConverter {
   public static final TimeType INSTANCE = new TimeType();
   /**
    * Matches an hour from 0 to 23, minutes and seconds, an optional offset such as "+05:30" or
    * "-0800", then any trailing text. For example "9:05:30.250" matches and "24:00:00" does not.
    */
   private static final Pattern TIME_PATTERN = Pattern.compile("(0?[0-9]|1[0-9]|2[0-3]):[0-5][0-9]:[0-5][0-9]([-+][01][0-9]:?[0-5][0-9])?.*");

   @Override
   public IntSeconds parseValue(Object value, NativeColumn column, AbstractPhoenixSession session) throws PhoenixException {
      String format = column.getFormatting();

      try {
         if (format == null) {
            return matchesTimePattern((String)value) ? parseTime((String)value, column.getFormatting(), column.isLenient()) : super.parseValue(value, column, session);
         } else {
            long millis = DateType.parseDate((String)value, session, format);
            return ValueConverter.timeFromMillis(millis);
         }
      } catch (ParseException e) {
         // On a ParseException, lenient or nullable columns get null and other columns get a field
         // syntax error that wraps the exception.
         if (!column.isLenient() && !column.getType().isNullable()) {
            throw PhoenixErrorFactory.createFieldSyntaxError(session, column, e, null);
         } else {
            return null;
         }
      }
   }

   private static boolean matchesTimePattern(String value) {
      // Null text never matches here, so it goes to the inherited parser.
      return value != null && TIME_PATTERN.matcher(value).matches();
   }

   @Override
   public Object parseObject(Object value, Object column, Object session) throws PhoenixException {
      return this.parseValue(value, (NativeColumn)column, (AbstractPhoenixSession)session);
   }
}

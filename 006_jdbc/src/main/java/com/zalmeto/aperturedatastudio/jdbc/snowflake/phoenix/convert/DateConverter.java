/*
 * Produces a LongSeconds date from a DataValue. Date and timestamp values pass through, and
 * character values are parsed using the column's formatting and its flag. Numeric values are
 * treated as a time count, cut to the start of their day, and built by timestampWithScale with
 * scale 0 in the session time zone. BigInt counts milliseconds, while Integer and the floating and
 * decimal types count seconds and are multiplied by 1000. A failed parse or an unsupported type
 * yields null after a report.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.LongSeconds;

public class DateConverter extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.Converter {
   /**
    * Created once when the class loads; getInstance returns this single instance.
    */
   private static final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DateConverter instance = new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DateConverter();

   private DateConverter() {
   }

   public static com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DateConverter getInstance() {
      return instance;
   }

   /**
    * Size and scale are not read by this method.
    */
   public LongSeconds convertDate(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
      ColumnType valueType = value.getValueType();
      com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem dataItem = null;
      LongSeconds finalDateValue = null;
      switch(valueType) {
      case Bit:
      case Boolean:
      case Binary:
      case Blob:
      case LongVarBinary:
      case VarBinary:
      case GUID:
      case JSON:
      case Row:
      case UDT:
      case Tuple:
      case Set:
      case List:
      case Map:
      case IntervalYear:
      case IntervalMonth:
      case IntervalDay:
      case IntervalHour:
      case IntervalMinute:
      case IntervalSecond:
      case IntervalYearToMonth:
      case IntervalDayToHour:
      case IntervalDayToMinute:
      case IntervalDayToSecond:
      case IntervalHourToMinute:
      case IntervalHourToSecond:
      case IntervalMinuteToSecond:
      case Position:
      case Time:
      case TimeWithTimeZone:
      case SmallInt:
      case TinyInt:
      case Raw:
      case Hierarchy:
         // The value is rendered only so the report can show it, and the result stays null.
         StringBuilder builder = new StringBuilder();
         value.appendTo(builder, true);
         this.reportUnsupportedConversion(column, valueType, ColumnType.Date, builder.toString());
         break;
      case BigInt:
         dataItem = (DataItem)value;
         // BigInt is taken as milliseconds. 90000000 loses 90000000 % 86400000 = 3600000 and
         // becomes 86400000. Math.floorMod is never negative, so negative values move to the earlier midnight.
         long bigIntValue = (Long)dataItem.getData();
         // truncate milliseconds to the start of the day
         finalDateValue = ValueConverter.timestampWithScale(bigIntValue - Math.floorMod(bigIntValue, 86400000L), 0, this.getTimeZone(session));
         break;
      case Char:
      case LongVarChar:
      case NVarChar:
      case VarChar:
      case VarCharIgnoreCase:
      case Clob:
         dataItem = (DataItem)value;
         String stringValue = this.getStringValue(column, dataItem);
         // A null or empty string leaves null without any report.
         if (!StringUtils.isNullOrEmpty(stringValue)) {
            try {
               String dateFormat = null;
               boolean isOraPgCompatible = false;
               // With no column, parsing runs with a null format and the flag set to false.
               if (column != null) {
                  // The cast requires the column definition to be a NativeColumn.
                  NativeColumn cod = (NativeColumn)column.getDefinition();
                  dateFormat = cod.getFormatting();
                  isOraPgCompatible = cod.isFlag27();
               }

               finalDateValue = com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DateTimeHandler.parseTimestamp(stringValue, 91, dateFormat, isOraPgCompatible);
            } catch (Exception e) {
               finalDateValue = null;
               // Any parse exception is reported by its simple class name and leaves the result
               // null.
               this.reportConversionError(column, valueType, ColumnType.Date, stringValue, e.getClass().getSimpleName());
            }
         }
         break;
      case Date:
      case Timestamp:
      case TimestampWithTimeZone:
         dataItem = (DataItem)value;
         // Unlike the numeric paths, no cut to the start of the day is made here, so a Timestamp
         // keeps its time of day.
         finalDateValue = (LongSeconds)dataItem.getData();
         break;
      case Double:
      case Float:
      case Real:
      case Decimal:
      case Numeric:
         dataItem = (DataItem)value;
         // Going through toString lets Double and BigDecimal data share one parse, and a parse
         // failure is caught below.
         try {
            // seconds to milliseconds
            double d = 1000.0D * Double.parseDouble(dataItem.getData().toString());
            // The value is floored, so 1.5 seconds becomes 1500 ms and then 0 after day
            // truncation.
            long dl = (long)Math.floor(d);
            finalDateValue = ValueConverter.timestampWithScale(dl - Math.floorMod(dl, 86400000L), 0, this.getTimeZone(session));
         } catch (Exception e) {
            // The report names the exception class, and the result stays null.
            finalDateValue = null;
            String msg = e.getClass().getSimpleName();
            this.reportConversionError(column, valueType, ColumnType.Date, dataItem.getData(), msg);
         }
         break;
      case Integer:
         dataItem = (DataItem)value;
         // Multiplying by 1000L makes the product a long, so 3000000 seconds gives 3000000000 ms
         // without int overflow. For 90061 seconds, that is 90061000 ms; floorMod by 86400000
         // gives 3661000, which leaves 86400000.
         long intValue = (Integer)dataItem.getData() * 1000L;
         finalDateValue = ValueConverter.timestampWithScale(intValue - Math.floorMod(intValue, 86400000L), 0, this.getTimeZone(session));
      }

      // The date text is built only when finest logging is on.
      AsyncLogger logger = session.getLogBuilder();
      if (logger.isFinestLoggable()) {
         String strResultValue = null;
         if (finalDateValue != null) {
            strResultValue = finalDateValue.toString();
         }

         this.logConversion(logger, valueType, dataItem, value, strResultValue, "PxDate");
      }

      return finalDateValue;
   }

   /**
    * The generic Converter entry point delegates here and returns a LongSeconds or null.
    */
   @Override
   public Object convert(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
      return this.convertDate(session, column, value, size, scale);
   }
}

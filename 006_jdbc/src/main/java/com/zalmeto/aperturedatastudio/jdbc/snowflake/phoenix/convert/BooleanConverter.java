/*
 * Maps a DataValue to a Boolean. Numeric types accept only exactly one or zero, binary types
 * accept a single byte of 1 or 0, and character types accept a small fixed set of words. Types
 * with no boolean form are reported through reportUnsupportedConversion. Each numeric and binary
 * case casts the data to one specific boxed type, so the data object has to match that type. A
 * string that matches returns at once and so skips the finest-level log at the end, while every
 * other path falls through to that log.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

import java.math.BigDecimal;

public class BooleanConverter extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.Converter {
   /**
    * Created once when the class loads; getInstance hands out this single instance.
    */
   private static final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.BooleanConverter instance = new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.BooleanConverter();

   private BooleanConverter() {
   }

   public static com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.BooleanConverter getInstance() {
      return instance;
   }

   /**
    * Size and scale are not read here. The result is null for a rejected value, an unmatched
    * string or an unlisted type.
    */
   public Boolean convertBoolean(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
      ColumnType valueType = value.getValueType();
      com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem dataItem = null;
      Boolean finalBoolValue = null;
      switch(valueType) {
      case BigInt:
         dataItem = (DataItem)value;
         // The cast requires BigInt data to be a Long; 2 or -1 are reported as invalid and leave
         // null.
         long l = (Long)dataItem.getData();
         if (l == 1L) {
            finalBoolValue = true;
         } else if (l == 0L) {
            finalBoolValue = false;
         } else {
            this.reportInvalidValue(column, valueType, ColumnType.Boolean, dataItem.getData());
         }
         break;
      case Bit:
      case Binary:
      case Blob:
      case LongVarBinary:
      case VarBinary:
         dataItem = (DataItem)value;
         byte[] byteData = ((BinaryValue)dataItem.getData()).getBytes();
         // More than one byte is reported as truncation and leaves null, while an empty array
         // falls to the invalid-value report.
         if (byteData.length > 1) {
            this.reportTruncation(column, valueType, ColumnType.Boolean, dataItem.getData(), byteData, false);
         } else if (byteData.length == 1 && byteData[0] == 1) {
            finalBoolValue = true;
         } else if (byteData.length == 1 && byteData[0] == 0) {
            finalBoolValue = false;
         } else {
            this.reportInvalidValue(column, valueType, ColumnType.Boolean, dataItem.getData());
         }
         break;
      case Boolean:
         dataItem = (DataItem)value;
         finalBoolValue = (Boolean)dataItem.getData();
         break;
      case Char:
      case LongVarChar:
      case NVarChar:
      case VarChar:
      case VarCharIgnoreCase:
      case Clob:
         dataItem = (DataItem)value;
         String stringValue = this.getStringValue(column, dataItem);
         if (stringValue != null) {
            // Trimming and upper-casing make " true " match TRUE and "f" match F.
            String upper = stringValue.trim().toUpperCase();
            if (upper.equals("TRUE")) {
               // These early returns skip the logging block below.
               return true;
            }

            if (upper.equals("FALSE")) {
               return false;
            }

            if (upper.equals("T")) {
               return true;
            }

            if (upper.equals("F")) {
               return false;
            }

            if (upper.equals("1")) {
               return true;
            }

            if (upper.equals("0")) {
               return false;
            }
         }
         // A null string, or words such as YES, leave null here without any report, and only this
         // path reaches the log.
         break;
      case Decimal:
      case Numeric:
         dataItem = (DataItem)value;
         BigDecimal bigDecimalValue = (BigDecimal)dataItem.getData();
         // compareTo ignores scale, so 1.00 matches ONE and 0.00 matches ZERO.
         if (bigDecimalValue.compareTo(BigDecimal.ONE) == 0) {
            finalBoolValue = true;
         } else if (bigDecimalValue.compareTo(BigDecimal.ZERO) == 0) {
            finalBoolValue = false;
         } else {
            this.reportInvalidValue(column, valueType, ColumnType.Boolean, dataItem.getData());
         }
         break;
      case Double:
      case Float:
      case Real:
         dataItem = (DataItem)value;
         // The cast requires Float and Real data to be boxed as Double. Because the comparison is
         // exact, 0.999 is invalid, while -0.0 equals 0.0 and so gives false.
         double d = (Double)dataItem.getData();
         if (d == 1.0) {
            finalBoolValue = true;
         } else if (d == 0.0) {
            finalBoolValue = false;
         } else {
            this.reportInvalidValue(column, valueType, ColumnType.Boolean, dataItem.getData());
         }
         break;
      case Integer:
      case SmallInt:
      case TinyInt:
         dataItem = (DataItem)value;
         // SmallInt and TinyInt data must be boxed as Integer for this cast.
         int i = (Integer)dataItem.getData();
         if (i == 1) {
            finalBoolValue = true;
         } else if (i == 0) {
            finalBoolValue = false;
         } else {
            this.reportInvalidValue(column, valueType, ColumnType.Boolean, dataItem.getData());
         }
         break;
      // Unlisted types leave null silently; the position of default among the cases does not
      // change which case matches.
      default:
         break;
      case Date:
      case Time:
      case Timestamp:
      case TimeWithTimeZone:
      case TimestampWithTimeZone:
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
      case Row:
      case UDT:
      case Tuple:
      case Set:
      case List:
      case Map:
      case Position:
      case Hierarchy:
      case GUID:
      case JSON:
      case Raw:
         // The rendered text is used only in the report, and being the last case it needs no
         // break.
         StringBuilder builder = new StringBuilder();
         value.appendTo(builder, true);
         this.reportUnsupportedConversion(column, valueType, ColumnType.Boolean, builder.toString());
      }

      // Logging happens only at finest level, and dataItem is null for the reported types.
      AsyncLogger logger = session.getLogBuilder();
      if (logger.isFinestLoggable()) {
         String strResultValue = null;
         if (finalBoolValue != null) {
            strResultValue = finalBoolValue.toString();
         }
         this.logConversion(logger, valueType, dataItem, value, strResultValue, "PxBoolean");
      }

      return finalBoolValue;
   }

   /**
    * The generic Converter entry point delegates here and returns a Boolean or null.
    */
   @Override
   public Object convert(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
      return this.convertBoolean(session, column, value, size, scale);
   }
}

/*
 * Turns a DataValue into a BigDecimal, then enforces the target's precision (size) and scale in
 * that order. First each type is converted. If the truncation check is on, a value with more
 * digits than size is reported and dropped. A surviving value then has its scale raised, or is
 * rounded down to scale according to the session's DecimalRoundingMethod option, and the result is
 * logged. Size 68 or scale 34, the numbers held in maxPrecision and defaultScale, change two
 * steps: doubles convert with DECIMAL128, and the scale is not padded.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class DecimalConverter extends Converter {
   private static final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DecimalConverter instance = new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DecimalConverter();
   /**
    * The code below uses the literals 68 and 34 directly rather than these fields.
    */
   private final int maxPrecision = 68;
   private final int defaultScale = 34;

   private DecimalConverter() {
   }

   public static com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.DecimalConverter getInstance() {
      return instance;
   }

   public BigDecimal convertDecimal(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
      ColumnType valueType = value.getValueType();
      com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem dataItem = null;
      BigDecimal bigDecimalValue = null;
      // The option is read once, before conversion, and only gates the precision check below.
      boolean truncate = this.isTruncationCheckEnabled(session);
      switch(valueType) {
      case Bit:
      case Boolean:
         dataItem = (DataItem)value;
         // Bit data is cast to Boolean here just as Boolean data is.
         bigDecimalValue = (Boolean)dataItem.getData() ? BigDecimal.ONE : BigDecimal.ZERO;
         break;
      case BigInt:
         dataItem = (DataItem)value;
         bigDecimalValue = new BigDecimal((Long)dataItem.getData());
         break;
      case Char:
      case LongVarChar:
      case NVarChar:
      case VarChar:
      case VarCharIgnoreCase:
      case Clob:
         dataItem = (DataItem)value;
         String clobStringValue = this.getStringValue(column, dataItem);
         if (clobStringValue != null) {
            // Holds the string length, used to find the last character.
            int thisPrecision = clobStringValue.length();
            // drop a trailing decimal suffix such as "12.5m"
            if (thisPrecision > 0 && (clobStringValue.charAt(thisPrecision - 1) == 'm' || clobStringValue.charAt(thisPrecision - 1) == 'M')) {
               clobStringValue = clobStringValue.substring(0, thisPrecision - 1);
            }

            // An empty string, or "m" alone after stripping, makes the constructor throw
            // NumberFormatException, which is reported and leaves null.
            try {
               bigDecimalValue = new BigDecimal(clobStringValue);
            } catch (NumberFormatException e) {
               this.reportConversionError(column, valueType, ColumnType.Decimal, dataItem.getData(), e.getMessage());
            }
         }
         break;
      case Decimal:
      case Numeric:
         dataItem = (DataItem)value;
         bigDecimalValue = (BigDecimal)dataItem.getData();
         break;
      case Double:
      case Float:
      case Real:
         dataItem = (DataItem)value;
         // The double constructor throws NumberFormatException for NaN or infinity, which is
         // reported here.
         try {
            if (size == 68L || scale == 34) {
               // DECIMAL128 keeps 34 significant digits, so 0.1 becomes
               // 0.1000000000000000055511151231257827.
               bigDecimalValue = new BigDecimal((Double)dataItem.getData(), MathContext.DECIMAL128);
            } else {
               // The exact binary expansion keeps every digit, so 0.1 yields
               // 0.1000000000000000055511151231257827021181583404541015625.
               bigDecimalValue = new BigDecimal((Double)dataItem.getData());
            }
         } catch (NumberFormatException e) {
            this.reportConversionError(column, valueType, ColumnType.Decimal, dataItem.getData(), e.getMessage());
         }
         break;
      case Integer:
      case SmallInt:
      case TinyInt:
         dataItem = (DataItem)value;
         bigDecimalValue = new BigDecimal((Integer)dataItem.getData());
         break;
      case Row:
      case UDT:
      case Tuple:
      case Set:
      case List:
      case Map:
      case Hierarchy:
      case Binary:
      case Blob:
      case GUID:
      case JSON:
      case Raw:
      case Date:
      case IntervalDay:
      case IntervalDayToHour:
      case IntervalDayToMinute:
      case IntervalDayToSecond:
      case IntervalHour:
      case IntervalHourToMinute:
      case IntervalHourToSecond:
      case IntervalMinute:
      case IntervalMinuteToSecond:
      case IntervalMonth:
      case IntervalSecond:
      case IntervalYear:
      case IntervalYearToMonth:
      case LongVarBinary:
      case Position:
      case Time:
      case TimeWithTimeZone:
      case Timestamp:
      case TimestampWithTimeZone:
      case VarBinary:
         // These types are rendered only for the report, and the result stays null.
         StringBuilder builder = new StringBuilder();
         value.appendTo(builder, true);
         this.reportUnsupportedConversion(column, valueType, ColumnType.Decimal, builder.toString());
         break;
      // Unlisted types leave null without any report.
      default:
         break;
      }

      // Precision counts significant digits, so 12345.6 has precision 6; with size 5 it is
      // reported and dropped, but only when the truncation check is enabled.
      if (bigDecimalValue != null && size > 0L && bigDecimalValue.precision() > size && truncate) {
         this.reportTruncation(column, valueType, ColumnType.Decimal, dataItem.getData(), bigDecimalValue, true);
         bigDecimalValue = null;
      }

      // A negative scale skips all scale handling.
      if (bigDecimalValue != null && scale >= 0) {
         // Raising the scale never rounds, so 1.5 at scale 3 becomes 1.500; the padding is skipped
         // when size is 68 or scale is 34.
         if (bigDecimalValue.scale() < scale && size != 68L && scale != 34) {
            bigDecimalValue = bigDecimalValue.setScale(scale);
         } else if (bigDecimalValue.scale() > scale) {
            dataItem = (DataItem)value;
            // Option 1 rounds half-even, so 2.345 at scale 2 gives 2.34 and 2.355 gives 2.36.
            // Option 2 floors, so -1.21 at scale 1 gives -1.3. Option 3 throws error 9959 with
            // size and scale when rounding changes the value. Any other option keeps the extra
            // digits.
            int roundingMethod = session.getOptions().getInteger("DecimalRoundingMethod");
            BigDecimal conversion;
            switch(roundingMethod) {
            case 1:
               conversion = bigDecimalValue.setScale(scale, RoundingMode.HALF_EVEN);
               // compareTo ignores trailing zeros, so 1.500 cut to scale 1 equals 1.5 and raises
               // no report.
               if (conversion.compareTo(bigDecimalValue) != 0) {
                  this.reportTruncation(column, valueType, ColumnType.Decimal, dataItem.getData(), conversion, false);
               }

               bigDecimalValue = conversion;
               break;
            case 2:
               conversion = bigDecimalValue.setScale(scale, RoundingMode.FLOOR);
               if (conversion.compareTo(bigDecimalValue) != 0) {
                  this.reportTruncation(column, valueType, ColumnType.Decimal, dataItem.getData(), conversion, false);
               }

               bigDecimalValue = conversion;
               break;
            case 3:
               conversion = bigDecimalValue.setScale(scale, RoundingMode.HALF_EVEN);
               if (conversion.compareTo(bigDecimalValue) != 0) {
                  throw PhoenixErrorFactory.createErrorWithArgs(9959, new Object[]{size, scale});
               }

               bigDecimalValue = conversion;
            }
         }
      }

      // toPlainString avoids exponent form in the log, writing 1E+3 as 1000.
      AsyncLogger logger = session.getLogBuilder();
      if (logger.isFinestLoggable()) {
         String strResultValue = null;
         if (bigDecimalValue != null) {
            strResultValue = bigDecimalValue.toPlainString();
         }

         this.logConversion(logger, valueType, dataItem, value, strResultValue, "PxDecimal");
      }

      return bigDecimalValue;
   }

   /**
    * The generic Converter entry point delegates here and returns a BigDecimal or null.
    */
   @Override
   public Object convert(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
      return this.convertDecimal(session, column, value, size, scale);
   }
}

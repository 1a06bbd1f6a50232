/*
 * Converts one DataValue into a BinaryValue for a binary target column, choosing the path by the
 * value's ColumnType. Binary types pass through unchanged, and integers and booleans become a
 * one-bit value. Strings are decoded as hex or Base64, and types with no binary form go to
 * reportUnsupportedConversion. A result longer than size is then handled by the session's
 * BinaryTruncationMethod option, and the outcome is logged in hex at finest level. The class keeps
 * no per-call fields, so the one shared instance from getInstance serves every call.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;

public class BinaryConverter extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.Converter {
   /**
    * Created once when the class loads; the private constructor leaves getInstance as the only way
    * to reach it.
    */
   private static final com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.BinaryConverter instance = new com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.BinaryConverter();

   private BinaryConverter() {
   }

   public static com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.BinaryConverter getInstance() {
      return instance;
   }

   /**
    * The result stays null when a path only reports and the report returns, when the string is
    * null, or when the type matches no case; size 1 means a single bit and size 0 means no length
    * limit.
    */
   public BinaryValue convertBinary(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
      ColumnType valueType = value.getValueType();
      BinaryValue binaryValue = null;
      com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem dataItem = null;
      switch(valueType) {
      case Bit:
      case Binary:
      case Blob:
      case LongVarBinary:
      case VarBinary:
      case Raw:
         dataItem = (DataItem)value;
         binaryValue = (BinaryValue)dataItem.getData();
         break;
      case BigInt:
      case Integer:
      case SmallInt:
      case TinyInt:
         dataItem = (DataItem)value;
         // Widening through Number lets all four integer widths share one path.
         long num = ((Number)dataItem.getData()).longValue();
         // Only 0 and 1 map cleanly; with size 1 any non-zero number becomes ONE_BIT, so 5 gives
         // ONE_BIT when size is 1 but is reported, leaving null, when size is 8.
         if (num == 0L) {
            binaryValue = ByteArrayValue.ZERO_BIT;
         } else if (num != 1L && size != 1L) {
            this.reportUnsupportedConversion(column, valueType, ColumnType.VarBinary, dataItem.getData());
         } else {
            binaryValue = ByteArrayValue.ONE_BIT;
         }
         break;
      case Boolean:
         dataItem = (DataItem)value;
         binaryValue = (Boolean)dataItem.getData() ? ByteArrayValue.ONE_BIT : ByteArrayValue.ZERO_BIT;
         break;
      case Char:
      case Clob:
      case JSON:
      case LongVarChar:
      case NVarChar:
      case VarChar:
      case VarCharIgnoreCase:
      case GUID:
         dataItem = (DataItem)value;
         // A null string skips decoding and leaves the result null without a report.
         CharSequence chars = this.getStringValue(column, dataItem);
         if (chars != null) {
            boolean isBase64 = true;
            // strip the literal prefix and the closing quote
            if (this.hasLiteralPrefix(chars, "X")) {
               isBase64 = false;
               chars = chars.subSequence(2, chars.length() - 1);
            } else if (this.hasLiteralPrefix(chars, "binary")) {
               chars = chars.subSequence(7, chars.length() - 1);
            }

            try {
               // A decode failure from either codec lands in the catch below and is reported,
               // leaving the result null.
               byte[] bytes = isBase64 ? Base64Codec.decode(chars) : HexCodec.decode(chars);
               if (size == 1L) {
                  // a single bit is set when any byte is non-zero
                  binaryValue = ByteArrayValue.ZERO_BIT;

                  for(byte b : bytes) {
                     if (b != 0) {
                        binaryValue = ByteArrayValue.ONE_BIT;
                        break;
                     }
                  }
               } else {
                  // For any size other than 1, the whole decoded byte array builds the value.
                  binaryValue = ValueConverter.bitFromBytes(bytes);
               }
            } catch (Exception e) {
               this.reportUnsupportedConversion(column, valueType, ColumnType.VarBinary, dataItem.getData());
            }
         }
         break;
      case Row:
      case UDT:
      case Tuple:
      case Set:
      case List:
      case Map:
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
      case Date:
      case Time:
      case TimeWithTimeZone:
      case Timestamp:
      case TimestampWithTimeZone:
      case Decimal:
      case Double:
      case Float:
      case Numeric:
      case Position:
      case Hierarchy:
      case Real:
         // The value is rendered to text only so the report can show it.
         StringBuilder builder = new StringBuilder();
         value.appendTo(builder, true);
         this.reportUnsupportedConversion(column, valueType, ColumnType.VarBinary, builder.toString());
         break;
      // Types named in no case leave the result null without any report.
      default:
         break;
      }

      // For example, a 3-byte value with size 2 enters here.
      if (binaryValue != null && size != 0L && binaryValue.length() > size) {
         // Option 1 reports and drops the value, and option 2 reports and then throws error 9958
         // with the actual length and the limit. Any other option keeps the oversized value
         // unchanged.
         int truncationMethod = session.getOptions().getInteger("BinaryTruncationMethod");
         dataItem = (DataItem)value;
         switch(truncationMethod) {
         case 1:
            this.reportTruncation(column, valueType, ColumnType.VarBinary, dataItem.getData(), binaryValue, true);
            binaryValue = null;
            break;
         case 2:
            this.reportTruncation(column, valueType, ColumnType.VarBinary, dataItem.getData(), binaryValue, false);
            throw PhoenixErrorFactory.createErrorWithArgs(9958, new Object[]{Long.valueOf(binaryValue.length()), Long.valueOf(size)});
         }
      }

      // The hex text is built only when finest logging is on, so normal calls skip the encoding
      // cost.
      AsyncLogger logger = session.getLogBuilder();
      if (logger.isFinestLoggable()) {
         String strResultValue = null;
         if (binaryValue != null) {
            strResultValue = HexCodec.encode(binaryValue);
         }
         this.logConversion(logger, valueType, dataItem, value, strResultValue, "PxBinary");
      }

      return binaryValue;
   }

   /**
    * The generic Converter entry point passes size and scale straight through and returns a
    * BinaryValue or null.
    */
   @Override
   public Object convert(AbstractPhoenixSession session, Column column, DataValue value, long size, int scale) {
      return this.convertBinary(session, column, value, size, scale);
   }
}

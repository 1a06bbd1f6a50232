/*
 * Handles bit columns whose value is a BinaryValue read through its first byte. parseBoolean maps
 * true and false words to bit values, while toInt, formatBit and formatBitLiteral reduce the first
 * byte to 0 or 1. The Object-typed overrides cast their arguments and forward to these methods,
 * with getText going through encodeBits to ValueFormatter.formatBits.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanStrings;

public class BitTypeHandler extends AbstractValueConverter
{
   public static final BitTypeHandler INSTANCE = new BitTypeHandler();

   public BitTypeHandler()
   {
   }

   public BinaryValue parseBoolean(Object value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      // The input is lowercased before the BooleanStrings checks, so TRUE, True and true are
      // tested alike; a non-String value fails the cast.
      String str = ((String) value).toLowerCase();
      if (BooleanStrings.isTrueString(str))
      {
         return ValueConverter.bitFromBoolean(Boolean.valueOf(true));
      }
      else if (BooleanStrings.isFalseString(str))
      {
         return ValueConverter.bitFromBoolean(Boolean.valueOf(false));
      }
      else if (column.isFlag27() || column.getType().isLenientParsing())
      {
         // Reached when the text is neither a true nor a false word and isFlag27 or the type's
         // lenient parsing is on, so the value parses as null; with neither set, the next branch
         // throws a field syntax error carrying the original, unlowercased text.
         return null;
      }
      else
      {
         throw PhoenixErrorFactory.createFieldSyntaxError(sessionContext, column, null, (String) value);
      }
   }

   @Override
   public int toInt(Object value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      BinaryValue binary = (BinaryValue) value;
      // Only byte 0 is read: 0 gives 0 and any other value, such as 2, gives 1; later bytes are
      // ignored.
      return binary.getBytes()[0] == 0 ? 0 : 1;
   }

   public String formatBit(BinaryValue binary, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      return binary.getBytes()[0] == 0 ? "0" : "1";
   }

   public String formatBitLiteral(BinaryValue binary, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      if (binary == null)
      {
         // A null bit prints as null under either literal formatting and as an empty string under
         // any other formatting.
         return nativeColumn.getType().getFormatting() != AbstractColumnType.LITERAL_FORMATTING && nativeColumn.getType().getFormatting() != AbstractColumnType.TYPED_LITERAL_FORMATTING ? "" : "null";
      }
      else
      {
         return binary.getBytes()[0] == 0 ? "0" : "1";
      }
   }

   public String encodeBits(BinaryValue binary, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException {
      // Unlike formatBit, this hands the whole BinaryValue to ValueFormatter.formatBits instead of
      // reading byte 0.
      return ValueFormatter.formatBits(binary);
   }

   @Override
   public Object toDisplayString(Object value, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      return formatBitLiteral((BinaryValue) value, nativeColumn, sessionContext);
   }

   @Override
   public Object toObject(Object value, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      return formatBit((BinaryValue) value, nativeColumn, sessionContext);
   }

   @Override
   public String getText(Object value, Object nativeColumn, Object sessionContext) throws PhoenixException
   {
      return encodeBits((BinaryValue) value, (NativeColumn) nativeColumn, (AbstractPhoenixSession) sessionContext);
   }

   @Override
   public Object getDisplayString(Object value, Object nativeColumn, Object sessionContext) throws PhoenixException
   {
      return formatBitLiteral((BinaryValue) value, (NativeColumn) nativeColumn, (AbstractPhoenixSession) sessionContext);
   }

   @Override
   public Object getObject(Object value, Object nativeColumn, Object sessionContext) throws PhoenixException
   {
      return formatBit((BinaryValue) value, (NativeColumn) nativeColumn, (AbstractPhoenixSession) sessionContext);
   }

   @Override
   public Object parseObject(Object value, Object nativeColumn, Object sessionContext) throws PhoenixException
   {
      return parseBoolean(value, (NativeColumn) nativeColumn, (AbstractPhoenixSession) sessionContext);
   }
}

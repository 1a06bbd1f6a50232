/*
 * Converts boolean column values using the true and false texts defined on the column's type.
 * parseBooleanText matches input against those texts without regard to case; the formatting
 * methods print either those texts or, under literal formatting, the words true and false. The
 * Object-typed overrides cast their arguments and forward, with getText using formatBooleanLiteral
 * and getDisplayString using formatBooleanText.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;

public class BooleanTypeHandler extends AbstractValueConverter
{
   public static final BooleanTypeHandler INSTANCE = new BooleanTypeHandler();

   public BooleanTypeHandler()
   {
   }

   public Boolean parseBooleanText(Object value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      String str = (String) value;
      // Matching ignores case, so with a true text of Y both y and Y parse as true; each match
      // goes through ValueConverter.canonicalBoolean.
      if (column.getType().getTrueText().equalsIgnoreCase(str))
      {
         return ValueConverter.canonicalBoolean(Boolean.valueOf(true));
      }
      else if (column.getType().getFalseText().equalsIgnoreCase(str))
      {
         return ValueConverter.canonicalBoolean(Boolean.valueOf(false));
      }
      else if (column.isFlag27() || column.getType().isLenientParsing())
      {
         // Text matching neither the true nor the false text gives null when isFlag27 or the
         // type's lenient parsing is on; otherwise a field syntax error naming the input is
         // thrown.
         return null;
      }
      else
      {
         throw PhoenixErrorFactory.createFieldSyntaxError(sessionContext, column, null, (String) value);
      }
   }

   public Object toStringValue(Boolean value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      // The result of the inherited toBoolean is printed with Boolean.toString, giving true or
      // false rather than the column's own texts.
      return Boolean.toString(toBoolean(value, column, sessionContext));
   }

   public String formatBooleanText(Boolean value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      // Non-literal formatting prints null as an empty string and other values as the type's true
      // or false text; either literal formatting prints null as null and other values via
      // Boolean.toString. With a false text of N, FALSE prints as N without literal formatting and
      // as false with it.
      return column.getType().getFormatting() != AbstractColumnType.LITERAL_FORMATTING && column.getType().getFormatting() != AbstractColumnType.TYPED_LITERAL_FORMATTING ? (value == null ? "" : (value.booleanValue() ? column.getType().getTrueText() : column.getType().getFalseText())) : (value == null ? "null" : value.toString());
   }

   public String formatBooleanLiteral(Boolean value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      // Unlike formatBooleanText, this ignores the formatting setting: null prints as null and any
      // other value prints as the type's true or false text.
      return value == null ? "null" : (value.booleanValue() ? column.getType().getTrueText() : column.getType().getFalseText());
   }

   @Override
   public Object toDisplayString(Object value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      return formatBooleanText((Boolean) value, column, sessionContext);
   }

   @Override
   public Object toObject(Object value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      return toStringValue((Boolean) value, column, sessionContext);
   }

   @Override
   public String getText(Object value, Object column, Object sessionContext) throws PhoenixException
   {
      return formatBooleanLiteral((Boolean) value, (NativeColumn) column, (AbstractPhoenixSession) sessionContext);
   }

   @Override
   public Object getDisplayString(Object value, Object column, Object sessionContext) throws PhoenixException
   {
      return formatBooleanText((Boolean) value, (NativeColumn) column, (AbstractPhoenixSession) sessionContext);
   }

   @Override
   public Object getObject(Object value, Object column, Object sessionContext) throws PhoenixException
   {
      return toStringValue((Boolean) value, (NativeColumn) column, (AbstractPhoenixSession) sessionContext);
   }

   @Override
   public Object parseObject(Object value, Object column, Object sessionContext) throws PhoenixException
   {
      return parseBooleanText(value, (NativeColumn) column, (AbstractPhoenixSession) sessionContext);
   }
}

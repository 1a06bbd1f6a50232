/*
 * Parses and prints decimal column values held as BigDecimal. parseDecimal builds a number from
 * the digits of loosely formatted text, caps its scale at the column's scale and normalizes it
 * through ValueConverter. formatPlain, formatLiteral and formatCanonical serve object, display and
 * text output. The Object-typed overrides cast their arguments and forward to these methods.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class DecimalTypeHandler extends AbstractValueConverter
{
   public static final DecimalTypeHandler INSTANCE;

   static {
      INSTANCE = new DecimalTypeHandler();
   }

   public DecimalTypeHandler() {
   }

   public BigDecimal parseDecimal(Object value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException {
      String str = (String)value;
      // only the first '.' is kept; afterwards no char can match -1
      int pt = '.';
      char[] result = new char[str.length()];
      int pos = 0;
      // The sign depends only on whether char 45 occurs anywhere in the input, not only at its
      // start.
      if(str.indexOf(45) > -1) {
         result[pos++] = '-';
      }

      // Every char other than the first '.' and the digits 0 to 9 is dropped: 1,234.5 becomes
      // 1234.5 and 1.2.3 becomes 1.23.
      for(int index = 0; index < str.length(); ++index) {
         char b = str.charAt(index);
         if(b == pt) {
            result[pos++] = 46;
            pt = -1;
         } else if(b >= '0' && b <= '9') {
            result[pos++] = b;
         }
      }

      BigDecimal decimal;
      try {
         // If nothing usable is left, such as with empty input or a lone '.', the BigDecimal
         // constructor throws NumberFormatException.
         decimal = new BigDecimal(result, 0, pos);
      } catch (NumberFormatException ex) {
         // Columns with isFlag27 or lenient type parsing turn the failure into null; all others
         // get a field syntax error wrapping the exception, with no input text.
         if(!column.isFlag27() && !column.getType().isLenientParsing()) {
            throw PhoenixErrorFactory.createFieldSyntaxError(sessionContext, column, ex, (String)null);
         }

         return null;
      }

      int i = column.getScale();
      // Scale is only reduced, never padded: with column scale 0, 1234.5 rounds HALF_DOWN to 1234
      // and 1234.6 to 1235, while 12 under column scale 2 stays 12.
      if(decimal.scale() > i) {
         decimal = decimal.setScale(i, RoundingMode.HALF_DOWN);
      }

      return ValueConverter.normalizeDecimal(decimal);
   }

   public String formatPlain(BigDecimal decimal, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException {
      // The value first passes through the inherited toBigDecimal and is then printed without
      // exponent notation.
      return toBigDecimal(decimal, column, sessionContext).toPlainString();
   }

   public String formatLiteral(BigDecimal decimal, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException {
      String formatting = column.getType().getFormatting();
      if(formatting == AbstractColumnType.LITERAL_FORMATTING) {
         // Literal formatting appends an m suffix to the plain digits, so 12.50 prints as 12.50m;
         // null prints as null.
         return decimal == null?"null":decimal.toPlainString() + 'm';
      } else {
         // Under typed literal formatting null prints as null; under any other formatting
         // toPlainString is called on the value as given.
         return decimal == null && formatting == AbstractColumnType.TYPED_LITERAL_FORMATTING?"null":decimal.toPlainString();
      }
   }

   public String formatCanonical(BigDecimal decimal, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException {
      // The canonical text from ValueFormatter.formatDecimal is what getText returns.
      return ValueFormatter.formatDecimal(decimal);
   }

   @Override
   public Object toDisplayString(Object value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException {
      return formatLiteral((BigDecimal)value, column, sessionContext);
   }

   @Override
   public Object toObject(Object value, NativeColumn column, AbstractPhoenixSession sessionContext) throws PhoenixException {
      return formatPlain((BigDecimal)value, column, sessionContext);
   }

   @Override
   public String getText(Object value, Object column, Object sessionContext) throws PhoenixException {
      return formatCanonical((BigDecimal)value, (NativeColumn)column, (AbstractPhoenixSession)sessionContext);
   }

   @Override
   public Object getDisplayString(Object value, Object column, Object sessionContext) throws PhoenixException {
      return formatLiteral((BigDecimal)value, (NativeColumn)column, (AbstractPhoenixSession)sessionContext);
   }

   @Override
   public Object getObject(Object value, Object column, Object sessionContext) throws PhoenixException {
      return formatPlain((BigDecimal)value, (NativeColumn)column, (AbstractPhoenixSession)sessionContext);
   }

   @Override
   public Object parseObject(Object value, Object column, Object sessionContext) throws PhoenixException {
      return parseDecimal(value, (NativeColumn)column, (AbstractPhoenixSession)sessionContext);
   }
}

/*
 * Converts binary column values between Base64 text, BinaryValue objects and quoted literals.
 * parseBinary decodes incoming Base64 text into a BinaryValue, toText and encodeBase64 produce
 * Base64 strings, and formatLiteral picks hex, typed Base64 or bare Base64 output from the column
 * type's formatting setting. The Object-typed overrides cast their arguments and forward: getText
 * to encodeBase64, getDisplayString to formatLiteral, getObject to toText and parseObject to
 * parseBinary.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Base64Codec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.CharSequences;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.HexCodec;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueFormatter;

public class BinaryTypeHandler extends AbstractValueConverter implements BinaryConverter
{
   public static final BinaryTypeHandler INSTANCE = new BinaryTypeHandler();

   public BinaryTypeHandler()
   {
   }

   /**
    * The value must be a CharSequence of Base64 text or the cast fails; every char is decoded and
    * the resulting bytes are wrapped by ValueConverter.bitFromBytes.
    */
   public BinaryValue parseBinary(Object value, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      char[] chars = CharSequences.toCharArray((CharSequence) value);
      byte[] output = Base64Codec.decode(chars, 0, null, 0, chars.length);
      return ValueConverter.bitFromBytes(output);
   }

   public Object toText(BinaryValue value, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      // Encodes all bytes from offset 0 to the array length and wraps the returned chars in a
      // String; getBytes is called on the value, so it must not be null here.
      byte[] input = value.getBytes();
      return new String(Base64Codec.encode(input, 0, (char[]) null, 0, input.length));
   }

   public String formatLiteral(BinaryValue binary, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      if (binary == null)
      {
         return "null";
      }
      else
      {
         byte[] input = binary.getBytes();
         // Formatting is compared by reference against the AbstractColumnType constants, so only
         // those exact objects select the two literal branches and any other setting falls through
         // to bare Base64.
         if (nativeColumn.getType().getFormatting() == AbstractColumnType.LITERAL_FORMATTING)
         {
            // X'<hex>'
            char[] output = new char[input.length * 2 + 3];
            // The buffer holds two prefix chars, two hex digits per byte and one closing quote: 3
            // bytes give 3 * 2 + 3 = 9 chars, with hex written at indices 2 to 7 and the quote at
            // 8.
            int i = 0;
            output[i++] = 88;
            output[i++] = 39;
            output[output.length - 1] = 39;
            HexCodec.encode(input, 0, output, 2, input.length);
            return new String(output);
         }
         else if (nativeColumn.getType().getFormatting() == AbstractColumnType.TYPED_LITERAL_FORMATTING)
         {
            // binary'<base64>'
            char[] output = new char[(input.length + (input.length % 3 == 1 ? 2 : 0) + (input.length % 3 == 2 ? 1 : 0)) / 3 * 4 + 8];
            // The buffer size is the padded Base64 length plus 8 for the seven-char prefix and the
            // closing quote; the remainder terms round the byte count up to a multiple of 3. For 4
            // bytes, 4 % 3 == 1 adds 2, 6 / 3 * 4 = 8 Base64 chars, plus 8 gives 16, so encoding
            // starts at index 7 and the quote sits at 15.
            output[0] = 98;
            output[1] = 105;
            output[2] = 110;
            output[3] = 97;
            output[4] = 114;
            output[5] = 121;
            output[6] = 39;
            output[output.length - 1] = 39;
            Base64Codec.encode(input, 0, output, 7, input.length);
            return new String(output);
         }
         else
         {
            // Any other formatting yields bare Base64 with no prefix or quotes, the same text
            // toText returns.
            return new String(Base64Codec.encode(input, 0, (char[]) null, 0, input.length));
         }
      }
   }

   public String encodeBase64(BinaryValue binary, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      // Passes 64 as the second argument to ValueFormatter.formatBase64; this is the route getText
      // takes, unlike toText, which calls Base64Codec directly.
      return ValueFormatter.formatBase64(binary, 64);
   }

   @Override
   public Object toDisplayString(Object value, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      return formatLiteral((BinaryValue) value, nativeColumn, sessionContext);
   }

   @Override
   public Object toObject(Object value, NativeColumn nativeColumn, AbstractPhoenixSession sessionContext) throws PhoenixException
   {
      return toText((BinaryValue) value, nativeColumn, sessionContext);
   }

   @Override
   public String getText(Object value, Object nativeColumn, Object sessionContext) throws PhoenixException
   {
      return encodeBase64((BinaryValue) value, (NativeColumn) nativeColumn, (AbstractPhoenixSession) sessionContext);
   }

   @Override
   public Object getDisplayString(Object value, Object nativeColumn, Object sessionContext) throws PhoenixException
   {
      return formatLiteral((BinaryValue) value, (NativeColumn) nativeColumn, (AbstractPhoenixSession) sessionContext);
   }

   @Override
   public Object getObject(Object value, Object nativeColumn, Object sessionContext) throws PhoenixException
   {
      return toText((BinaryValue) value, (NativeColumn) nativeColumn, (AbstractPhoenixSession) sessionContext);
   }

   @Override
   public Object parseObject(Object value, Object nativeColumn, Object sessionContext) throws PhoenixException
   {
      return parseBinary(value, (NativeColumn) nativeColumn, (AbstractPhoenixSession) sessionContext);
   }
}

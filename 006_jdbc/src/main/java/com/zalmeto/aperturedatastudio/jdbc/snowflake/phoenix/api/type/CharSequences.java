/*
 * Copies any CharSequence into a char array by the cheapest route each known type offers. String
 * and CharArraySequence supply their own toCharArray, StringBuilder and StringBuffer copy through
 * getChars, and any other type goes through a CharBuffer wrap.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.CharArraySequence;

import java.nio.CharBuffer;

public class CharSequences {
   private CharSequences() {}

   public static char[] toCharArray(CharSequence value) {
      if (value instanceof String) {
         return ((String)value).toCharArray();
      } else if (value instanceof CharArraySequence) {
         return ((CharArraySequence)value).toCharArray();
      } else if (value instanceof StringBuilder) {
         char[] chars = new char[value.length()];
         ((StringBuilder)value).getChars(0, chars.length, chars, 0);
         return chars;
      } else if (value instanceof StringBuffer) {
         char[] chars = new char[value.length()];
         ((StringBuffer)value).getChars(0, chars.length, chars, 0);
         return chars;
      } else {
         CharBuffer buff = CharBuffer.wrap(value);
         // When the wrapped buffer reports a backing array, that array is returned as is;
         // otherwise get copies length() chars into a new array.
         if (buff.hasArray()) {
            return buff.array();
         } else {
            char[] chars = new char[value.length()];
            buff.get(chars);
            return chars;
         }
      }
   }
}

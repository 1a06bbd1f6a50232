package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool;

/**
 * Attribute text of the schema files. XML 1.0 cannot carry control characters other than tab,
 * line feed and carriage return, so those are written as \\uXXXX (four hex digits) and read back
 * here.
 */
public final class SchemaXml
{
   private SchemaXml()
   {
   }

   private static boolean isControlChar(char c)
   {
      return c < 9 || c == 11 || c == 12 || (c > 13 && c < 32);
   }

   /** The text with each \\uXXXX that stands for a control character turned back into it; null stays null. */
   public static String decodeAttribute(String value)
   {
      if (value == null || value.indexOf("\\u") < 0) return value;
      StringBuilder sb = new StringBuilder(value.length());
      int i = 0;
      while (i < value.length())
      {
         char c = value.charAt(i);
         if (c == '\\' && i + 5 < value.length() && value.charAt(i + 1) == 'u' && isHex(value, i + 2, i + 6))
         {
            char decoded = (char) Integer.parseInt(value.substring(i + 2, i + 6), 16);
            if (isControlChar(decoded))
            {
               sb.append(decoded);
               i += 6;
               continue;
            }
         }
         sb.append(c);
         i++;
      }
      return sb.toString();
   }

   private static boolean isHex(String s, int from, int to)
   {
      if (to > s.length()) return false;
      for (int i = from; i < to; i++)
      {
         if (Character.digit(s.charAt(i), 16) < 0) return false;
      }
      return true;
   }
}

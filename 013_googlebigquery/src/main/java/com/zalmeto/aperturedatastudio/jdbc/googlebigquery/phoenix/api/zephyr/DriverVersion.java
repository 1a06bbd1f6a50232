/*
 * Holds a driver's name, version text, build and driver string, and parses the version text into
 * four numeric parts that toString renders back in dotted form. setVersion and setParts both zero
 * the parts and clear the cached rendering, so toString rebuilds it on its next call.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.StringUtils;

import java.util.Arrays;

public class DriverVersion
{
   public DriverVersion()
   {
   }

   private String name;
   private String version;
   private String build;
   private String driver;

   /**
    * Version based on factory.
    */
   public DriverVersion(ZephyrFactory factory)
   {
      // The version text goes through setVersion so that the numeric parts match it; name and
      // build stay null.
      name = null;
      setVersion(factory.getVersion());
      build = null;
      driver = factory.getDriver();
   }

   private String cachedString = null;
   /**
    * There are always four parts, so setParts must get an array of at most four elements or the
    * copy fails.
    */
   private final int[] parts = { 0, 0, 0, 0 };

   public void setParts(int[] value)
   {
      // Zeroing first means a shorter input such as {3, 1} leaves {3, 1, 0, 0}; the version text
      // is not changed.
      Arrays.fill(parts, 0);
      System.arraycopy(value, 0, parts, 0, value.length);
      cachedString = null;
   }

   public void setName(String value)
   {
      name = value;
   }

   public void setVersion(String value)
   {
      Arrays.fill(parts, 0);
      version = value;
      // Parsing stops at the first missing part or after four parts, so "2.10.7" gives {2, 10, 7,
      // 0}.
      for (int i = 0; value != null && i < parts.length; i++) {
         String part = StringUtils.splitPart((CharSequence) value, i, '.');
         if (part == null) {
            break;
         }
         parts[i] = parseNumber(part);
      }
      cachedString = null;
   }

   public void setBuild(String value)
   {
      build = value;
   }

   public void setDriver(String value)
   {
      driver = value;
   }

   public String getName()
   {
      return name;
   }

   public String getVersion()
   {
      return version;
   }

   public String getBuild()
   {
      return build;
   }

   public String getDriver()
   {
      return driver;
   }

   /**
    * Returns the live array, not a copy.
    */
   public int[] getParts()
   {
      return parts;
   }

   /**
    * Any non-digit character turns the whole part into 0, so "7b" gives 0, not 7.
    */
   private static int parseNumber(CharSequence value)
   {
      if (value == null) {
         return 0;
      }
      int result = 0;
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         if (c < '0' || c > '9') {
            return 0;
         }
         result = result * 10 + (c - '0');
      }
      return result;
   }

   @Override
   public String toString()
   {
      if (cachedString != null) {
         return cachedString;
      }
      if (parts == null) {
         return version;
      }
      int len = parts.length;
      // Trailing zero parts are dropped, but part 0 is always written, so {1, 2, 0, 0} renders as
      // "1.2" and {0, 0, 0, 0} as "0".
      while (len > 0 && parts[len - 1] == 0) {
         len--;
      }
      StringBuilder result = new StringBuilder();
      result.append(parts[0]);
      for (int i = 1; i < len; i++) {
         result.append('.').append(parts[i]);
      }
      cachedString = result.toString();
      return cachedString;
   }

}

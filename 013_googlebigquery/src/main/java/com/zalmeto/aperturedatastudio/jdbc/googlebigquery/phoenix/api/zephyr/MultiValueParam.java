/*
 * Collects string values for one named request parameter and renders them as a single
 * comma-separated list, optionally wrapped in a prefix and suffix. The constructor parses a spec
 * of the form key=format, in which a "{}" in the format marks where the joined values go.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.ColumnMeta;

public class MultiValueParam
{
   private final ColumnMeta owner;
   private final String key;
   private final String prefix;
   private final String suffix;
   private StringBuilder values;

   public MultiValueParam(ColumnMeta column)
   {
      this(column, ((ColumnInfo) column.getInfo()).getParam());
   }

   public MultiValueParam(String suffix)
   {
      this(null, suffix);
   }

   private MultiValueParam(ColumnMeta column, String suffix)
   {
      owner = column;
      // For example, "ids=[{}]" gives key "ids", prefix "[" and suffix "]", while a plain "ids"
      // gives key "ids" with no prefix or suffix.
      int offset = suffix.indexOf('=');
      String format;
      if (offset == -1) {
         key = suffix;
         format = "";
      } else {
         key = suffix.substring(0, offset);
         format = suffix.substring(offset + 1);
      }
      int mpos = format.indexOf("{}");
      if (mpos > -1) {
         prefix = format.substring(0, mpos);
         this.suffix = format.substring(mpos + 2);
      } else {
         prefix = null;
         this.suffix = null;
      }
      values = null;
   }

   public String name()
   {
      return key;
   }

   public ColumnMeta getOwner()
   {
      return owner;
   }

   public void append(String value)
   {
      // The first value starts the builder and each later value is preceded by a comma, so
      // appending a and then b gives "a,b".
      values = (values == null ? new StringBuilder() : values.append(',')).append(value);
   }

   public boolean isEmpty()
   {
      return values == null;
   }

   /**
    * Call this only when isEmpty is false, because the builder is null until the first append.
    */
   public String value()
   {
      return values.toString();
   }


   @Override
   public String toString()
   {
      if (values == null) {
         return "";
      }
      StringBuilder sb;
      if (prefix == null && suffix == null) {
         sb = values;
      } else {
         sb = new StringBuilder();
         if (prefix != null) {
            sb.append(prefix);
         }
         sb.append(values);
         if (suffix != null) {
            sb.append(suffix);
         }
      }
      return sb.toString();
   }
}

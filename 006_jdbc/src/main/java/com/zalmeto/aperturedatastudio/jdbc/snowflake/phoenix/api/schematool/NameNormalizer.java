package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool;

/**
 * Keeps one shared instance of each name read into the schema tool, so the many columns and
 * tables that repeat a name or a type name hold a single String.
 */
public final class NameNormalizer
{
   private NameNormalizer()
   {
   }

   /** The shared instance of the name; null stays null. */
   public static String normalize(String name)
   {
      return name == null ? null : name.intern();
   }
}

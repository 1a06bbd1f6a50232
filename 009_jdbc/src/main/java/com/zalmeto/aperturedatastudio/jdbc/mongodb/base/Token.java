package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/**
 * A single SQL token produced during lexical analysis.
 */
public class Token{
      private static String footprint = "$Revision$";

      //token type value
      public int type;

      //token string value
      public String value;
}

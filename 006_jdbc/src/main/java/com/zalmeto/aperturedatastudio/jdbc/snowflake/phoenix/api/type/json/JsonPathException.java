/*
 * Signals either a failed path step or an input that cannot be read as JSON. Because it is a
 * JSONException, callers handle it the same way as org.json parse errors. The three codes below
 * pick a fixed message, and any other code is printed as a missing array index.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.json;

import org.json.JSONException;

public class JsonPathException extends JSONException {
   private static final long serialVersionUID = 5680041545659529241L;
   /**
    * The three codes are distinct negative values, so they never match an index parsed from
    * digits.
    */
   static final int ERROR_EXPECTED_ARRAY = -2147483647;
   static final int ERROR_NO_OBJECT = -2147483646;
   static final int ERROR_EXPECTED_OBJECT = -2147483645;

   JsonPathException(Object left) {
      super(describeInput(left));
   }

   private static String describeInput(Object left) {
      return left == null ? "The object that was supposed to contain valid JSON instead was null" : String.format("Do not know how to parse JSON contained in %s", left.getClass().getName());
   }

   /**
    * Appends the path text read so far to the message, e.g. "Expected an object at " followed by
    * consumedText().
    */
   JsonPathException(PathTokenizer left, int right) {
      super(errorPrefix(right) + left.consumedText());
   }

   // Non-negative codes are array indexes that were out of range
   private static String errorPrefix(int index) {
      switch (index) {
         case -2147483647:
            return "Expected an array at ";
         case -2147483646:
            return "No object ";
         case -2147483645:
            return "Expected an object at ";
         default:
            return String.format("No array element %d in ", index);
      }
   }
}

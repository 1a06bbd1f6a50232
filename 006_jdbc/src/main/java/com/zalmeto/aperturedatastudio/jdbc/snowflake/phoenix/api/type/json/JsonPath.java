/*
 * Walks a path expression through JSON held in many forms and returns the value it reaches.
 * resolve picks a route by input type. org.json arrays and objects, Jackson JsonNode trees and
 * DataValue trees are walked in place by evaluate, evaluateNode and evaluateValue. Text, bytes,
 * streams and readers are first parsed by org.json into a JSONArray or JSONObject and then walked
 * by evaluate. Each walk builds its own PathTokenizer, whose mode decides what a failed step does:
 * lax returns null and strict throws JsonPathException.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.json;

import com.fasterxml.jackson.databind.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CharArrayJsonReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CharSequenceJsonReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.ListValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.MapValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.NullData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataItem;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.BinaryValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class JsonPath {
   /**
    * Equals Integer.MIN_VALUE, the value the reader methods below pass as firstChar to mean the
    * first character has not been peeked yet.
    */
   private static final int MIN_INT_MARKER = -2147483648;

   private JsonPath() {
   }

   /**
    * JSONArray and JSONObject skip the type checks and go straight to evaluate, and each other
    * known type goes to its own method. A null input only consults the path's mode: lax gives
    * null, while strict throws with a message saying the input was null. Any other type throws,
    * naming its class.
    */
   public static Object resolve(Object input, String jsonPath) {
      if (input == null) {
         PathTokenizer it = new PathTokenizer(jsonPath);
         if (it.isLax()) {
            return null;
         } else {
            throw new JsonPathException(input);
         }
      } else if (!(input instanceof JSONArray) && !(input instanceof JSONObject)) {
         if (input instanceof JsonNode) {
            return evaluateNode((JsonNode)input, jsonPath);
         } else if (input instanceof DataValue) {
            return evaluateValue((DataValue)input, jsonPath);
         } else if (input instanceof CharSequence) {
            return resolveCharSequence((CharSequence)input, jsonPath);
         } else if (input instanceof BinaryValue) {
            return resolveByteContent((BinaryValue)input, jsonPath);
         } else if (input instanceof InputStream) {
            return resolveStream((InputStream)input, jsonPath);
         } else if (input instanceof Reader) {
            return resolveReader((Reader)input, jsonPath);
         } else if (input instanceof byte[]) {
            return resolveBytes((byte[])input, jsonPath);
         } else if (input instanceof char[]) {
            return resolveChars((char[])input, jsonPath);
         } else {
            throw new JsonPathException(input);
         }
      } else {
         return evaluate(input, jsonPath);
      }
   }

   /**
    * Counts top-level entries, either array elements or object members, for each supported tree
    * type. Null and every other type, including unparsed JSON text, give 0.
    */
   public static int size2(Object input) {
      if (input == null) {
         return 0;
      } else if (input instanceof JSONArray) {
         return ((JSONArray)input).length();
      } else if (input instanceof JSONObject) {
         return ((JSONObject)input).length();
      } else if (input instanceof JsonNode) {
         return ((JsonNode)input).size();
      } else if (input instanceof ListValue) {
         return ((ListValue)input).size();
      } else {
         return input instanceof MapValue ? ((MapValue)input).size() : 0;
      }
   }

   /**
    * This and the next three typed entry points bypass the dispatch in resolve and call the
    * matching walker directly.
    */
   public static Object resolveObject(JSONObject object, String jsonPath) {
      return evaluate(object, jsonPath);
   }

   public static Object resolveArray(JSONArray array, String jsonPath) {
      return evaluate(array, jsonPath);
   }

   public static Object resolveNode(JsonNode node, String jsonPath) {
      return evaluateNode(node, jsonPath);
   }

   public static Object resolveValue(DataValue value, String jsonPath) {
      return evaluateValue(value, jsonPath);
   }

   /**
    * Decodes the bytes as UTF-8 and parses them as one JSON document. Fewer than two bytes are
    * rejected up front, since the shortest array or object, [] or {}, needs two. bytes[0] is
    * passed only so that resolveReaderFrom skips its peek.
    */
   public static Object resolveBytes(byte[] bytes, String jsonPath) {
      if (bytes.length < 2) {
         throw new JSONException("byte[] does not contain a proper JSON document");
      } else {
         try {
            InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8);
            // Hand-written try-with-resources: if resolving failed, any failure while closing is
            // attached as suppressed, so the original error is the one that propagates.
            Throwable primaryError = null;

            Object result;
            try {
               result = resolveReaderFrom(reader, bytes[0], jsonPath);
            } catch (Throwable error) {
               primaryError = error;
               throw error;
            } finally {
               if (reader != null) {
                  if (primaryError != null) {
                     try {
                        reader.close();
                     } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                     }
                  } else {
                     reader.close();
                  }
               }

            }

            return result;
         } catch (IOException ioError) {
            // An IOException from closing the reader is rethrown unchecked as a JSONException.
            throw new JSONException(ioError);
         }
      }
   }

   public static Object resolveByteContent(BinaryValue value, String jsonPath) {
      return resolveBytes(value.getBytes(), jsonPath);
   }

   /**
    * Follows the same flow as resolveBytes, but reads the chars directly with no decoding step.
    */
   public static Object resolveChars(char[] chars, String jsonPath) {
      if (chars.length < 2) {
         throw new JSONException("char[] does not contain a proper JSON document");
      } else {
         try {
            CharArrayJsonReader reader = new CharArrayJsonReader(chars);
            Throwable primaryError = null;

            Object result;
            try {
               result = resolveReaderFrom(reader, chars[0], jsonPath);
            } catch (Throwable error) {
               primaryError = error;
               throw error;
            } finally {
               if (reader != null) {
                  if (primaryError != null) {
                     try {
                        reader.close();
                     } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                     }
                  } else {
                     reader.close();
                  }
               }

            }

            return result;
         } catch (IOException ioError) {
            throw new JSONException(ioError);
         }
      }
   }

   /**
    * Follows the same flow as resolveChars for any CharSequence; charAt(0) only serves to skip the
    * peek in resolveReaderFrom.
    */
   public static Object resolveCharSequence(CharSequence chars, String jsonPath) {
      if (chars.length() < 2) {
         throw new JSONException("CharSequence does not contain a proper JSON document");
      } else {
         CharSequenceJsonReader reader = new CharSequenceJsonReader(chars);
         Throwable primaryError = null;

         Object result;
         try {
            result = resolveReaderFrom(reader, chars.charAt(0), jsonPath);
         } catch (Throwable error) {
            primaryError = error;
            throw error;
         } finally {
            if (reader != null) {
               if (primaryError != null) {
                  try {
                     reader.close();
                  } catch (Throwable closeError) {
                     primaryError.addSuppressed(closeError);
                  }
               } else {
                  reader.close();
               }
            }

         }

         return result;
      }
   }

   /**
    * When the stream supports mark, one byte is peeked and pushed back, so an empty stream fails
    * before any reader is built. Otherwise firstChar stays at the marker and resolveReaderFrom
    * peeks on the decoded reader instead. Closing the wrapping reader at the end also closes the
    * caller's stream.
    */
   public static Object resolveStream(InputStream stream, String jsonPath) {
      int firstChar = Integer.MIN_VALUE;
      if (stream.markSupported()) {
         try {
            stream.mark(1);
            firstChar = stream.read();
            if (firstChar == -1) {
               throw new JSONException("Reader does not contain a proper JSON document");
            }

            stream.reset();
         } catch (IOException ioError) {
            throw new JSONException(ioError);
         }
      }

      try {
         InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
         Throwable primaryError = null;

         Object result;
         try {
            result = resolveReaderFrom(reader, firstChar, jsonPath);
         } catch (Throwable error) {
            primaryError = error;
            throw error;
         } finally {
            if (reader != null) {
               if (primaryError != null) {
                  try {
                     reader.close();
                  } catch (Throwable closeError) {
                     primaryError.addSuppressed(closeError);
                  }
               } else {
                  reader.close();
               }
            }

         }

         return result;
      } catch (IOException ioError) {
         throw new JSONException(ioError);
      }
   }

   /**
    * Passes the marker so the first character gets peeked. Unlike the other entry points, this one
    * leaves the caller's reader open.
    */
   public static Object resolveReader(Reader reader, String jsonPath) {
      return resolveReaderFrom(reader, -2147483648, jsonPath);
   }

   // A firstChar of Integer.MIN_VALUE means the first character has not been peeked yet
   private static Object resolveReaderFrom(Reader reader, int firstChar, String jsonPath) {
      if (firstChar == -2147483648) {
         // mark and reset are needed to put the peeked character back, so a reader without them is
         // wrapped, and the wrapper is what gets parsed.
         if (!reader.markSupported()) {
            reader = new BufferedReader(reader);
         }

         try {
            reader.mark(1);
            firstChar = reader.read();
            // read returns -1 only at end of input, so an empty reader fails here rather than
            // inside the parser.
            if (firstChar == -1) {
               throw new JSONException("Reader does not contain a proper JSON document");
            }

            reader.reset();
         } catch (IOException ioError) {
            throw new JSONException(ioError);
         }
      }

      JSONTokener tokenizer = new JSONTokener(reader);
      // The first non-whitespace character decides: '[' is parsed as a JSONArray, anything else
      // as a JSONObject.
      char firstClean = tokenizer.nextClean();
      // Pushes the peeked character back so that the JSONArray or JSONObject constructor still
      // sees its opening bracket.
      tokenizer.back();
      if (firstClean == '[') {
         JSONArray array = new JSONArray(tokenizer);
         return evaluate(array, jsonPath);
      } else {
         // Any first character other than '[' lands here, where the org.json constructor rejects
         // text that does not open with '{'.
         JSONObject object = new JSONObject(tokenizer);
         return evaluate(object, jsonPath);
      }
   }

   /**
    * Applies each path element to input in turn. ROOT is neither index nor key, so it leaves input
    * unchanged. Example: on {"a":[10,20]}, "$.a[1]" moves to the array under a and then to 20.
    * "$.a[5]" returns null in lax mode, and in strict mode it throws a message starting "No array
    * element 5 in ".
    */
   private static Object evaluate(Object input, String jsonPath) {
      PathTokenizer it = new PathTokenizer(jsonPath);

      while(it.hasNext()) {
         PathElement next = (PathElement)it.next();
         if (next.isIndex()) {
            if (!(input instanceof JSONArray)) {
               if (it.isLax()) {
                  return null;
               }

               // A strict failure passes a negative code so that JsonPathException picks the
               // matching message; an out-of-range index is passed as itself.
               throw new JsonPathException(it, -2147483647);
            }

            JSONArray array = (JSONArray)input;
            // readIndex accepts digits only, so only the upper bound is tested here.
            if (next.index() >= array.length()) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, next.index());
            }

            input = array.get(next.index());
         }

         if (next.isKey()) {
            if (!(input instanceof JSONObject)) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, -2147483645);
            }

            JSONObject object = (JSONObject)input;
            // has tells a missing key from one mapped to JSON null. A present null continues the
            // walk: it either becomes Java null at the end or fails the next step for not being an
            // array or object.
            if (!object.has(next.key())) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, -2147483646);
            }

            input = object.get(next.key());
         }
      }

      // JSONObject.NULL becomes Java null, so in lax mode a null result may mean either a JSON
      // null or a failed step.
      if (input == JSONObject.NULL) {
         return null;
      } else {
         return input;
      }
   }

   /**
    * Same walk as evaluate over a Jackson tree, with isArray, size, has and get taking the place
    * of instanceof checks.
    */
   private static Object evaluateNode(JsonNode input, String jsonPath) {
      PathTokenizer it = new PathTokenizer(jsonPath);

      while(it.hasNext()) {
         PathElement next = (PathElement)it.next();
         if (next.isIndex()) {
            if (!input.isArray()) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, -2147483647);
            }

            if (next.index() >= input.size()) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, next.index());
            }

            input = input.get(next.index());
         }

         if (next.isKey()) {
            if (!input.isObject()) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, -2147483645);
            }

            if (!input.has(next.key())) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, -2147483646);
            }

            input = input.get(next.key());
         }
      }

      // Scalars come back as plain Java values: text as String, booleans as Boolean, long nodes as
      // Long, int and short nodes as Integer, and double and float nodes as Double. Other numbers
      // come back as BigDecimal via decimalValue, and any remaining scalar as its asText form.
      // Objects and arrays are returned as JsonNode.
      if (input != null && !input.isNull()) {
         if (input.isTextual()) {
            return input.asText();
         } else if (!input.isObject() && !input.isArray()) {
            if (input.isBoolean()) {
               return input.asBoolean();
            } else if (input.isLong()) {
               return input.asLong();
            } else if (!input.isInt() && !input.isShort()) {
               if (!input.isDouble() && !input.isFloat()) {
                  return input.isNumber() ? input.decimalValue() : input.asText();
               } else {
                  return input.asDouble();
               }
            } else {
               return input.asInt();
            }
         } else {
            return input;
         }
      } else {
         return null;
      }
   }

   /**
    * Same walk over DataValue trees, with ListValue as the array and MapValue as the object; a
    * null result from getField counts as a missing key.
    */
   private static Object evaluateValue(DataValue input, String jsonPath) {
      PathTokenizer it = new PathTokenizer(jsonPath);

      while(it.hasNext()) {
         PathElement next = (PathElement)it.next();
         if (next.isIndex()) {
            if (!(input instanceof ListValue)) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, -2147483647);
            }

            ListValue array = (ListValue)input;
            if (next.index() >= array.size()) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, next.index());
            }

            input = array.getItem(next.index());
         }

         if (next.isKey()) {
            if (!(input instanceof MapValue)) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, -2147483645);
            }

            MapValue object = (MapValue)input;
            DataValue field = object.getField(next.key());
            if (field == null) {
               if (it.isLax()) {
                  return null;
               }

               throw new JsonPathException(it, -2147483646);
            }

            input = field;
         }
      }

      // NullData and a null node both give Java null. List and map values are returned as trees,
      // and a DataItem is unwrapped through getData.
      if (input != null && !(input instanceof NullData)) {
         if (!(input instanceof ListValue) && !(input instanceof MapValue)) {
            return input instanceof DataItem ? ((DataItem)input).getData() : input;
         } else {
            return input;
         }
      } else {
         return null;
      }
   }
}

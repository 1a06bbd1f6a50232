package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.json;

import com.fasterxml.jackson.databind.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.CharSequenceReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ResultHandler;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.ArrayValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.NullValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.StructValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.TypedDataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.data.Value;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BinaryValue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Helper class for retrieving values from(possibly typed nested) JSON.
 * It implements . and [] path operators compatible with Postgres.
 * Object values are { myKey:value }.
 * Array values are [ value1, value2, ... ].
 */
public class JsonPath {
    /**
     * Integer.MIN_VALUE cannot be a char or the -1 end-of-stream value, so it safely means "first
     * character not read yet".
     */
    private static final int UNSET = Integer.MIN_VALUE;

    private JsonPath() {
    }

    /**
     * Parse JSON-containing object and retrieve embedded object.
     * <ul>
     *   <li>{@link JSONObject}</li>
     *   <li>{@link JSONArray}</li>
     *   <li>{@link JsonNode}</li>
     *   <li>{@link Value}</li>
     *   <li>{@link CharSequence}: String, StringBuilder, CharBuffer</li>
     *   <li>{@link BinaryValue}</li>
     *   <li>{@link char[]}</li>
     *   <li>{@link byte[]}</li>
     *   <li>{@link InputStream}</li>
     *   <li>{@link Reader}</li>
     * </ul>
     * {@link JsonPathException} is thrown if the object is of an unsupported type,
     * or if it is null or the path does not match in strict mode.
     * @param o JSON-containing or convertible object
     * @param path Postgres JSON path
     * @return retrieved object
     */
    public static Object parse(Object o, String path) {
        // With no document, the path's mode decides the result: lax gives null, strict throws.
        if (o == null) {
            if (new JsonPathParser(path).isLax()) {
                return null;
            }
            throw new JsonPathException(o);
        }

        if (o instanceof JSONArray || o instanceof JSONObject) {
            return lookup(o, path);
        }
        if (o instanceof JsonNode) {
            return lookupNode((JsonNode) o, path);
        }
        if (o instanceof Value) {
            return lookupValue((Value) o, path);
        }
        if (o instanceof CharSequence) {
            return parse((CharSequence) o, path);
        }
        if (o instanceof BinaryValue) {
            return parse((BinaryValue) o, path);
        }
        if (o instanceof InputStream) {
            return parse((InputStream) o, path);
        }
        if (o instanceof Reader) {
            return parse((Reader) o, path);
        }
        if (o instanceof byte[]) {
            return parse((byte[]) o, path);
        }
        if (o instanceof char[]) {
            return parse((char[]) o, path);
        }

        throw new JsonPathException(o);
    }

    /**
     * Retrieve size of an array or object
     * @param o array or object
     * @return number of elements, or 0 if not an array or object
     */
    public static int length(Object o) {
        if (o == null) {
            return 0;
        }
        if (o instanceof JSONArray) {
            return ((JSONArray)o).length();
        }
        if (o instanceof JSONObject) {
            return ((JSONObject)o).length();
        }
        if (o instanceof JsonNode) {
            return ((JsonNode)o).size();
        }
        if (o instanceof ArrayValue) {
            return ((ArrayValue)o).size();
        }
        if (o instanceof StructValue) {
            return ((StructValue)o).size();
        }

        return 0;
    }

    /**
     * Retrieve object from JSON tree
     * @param o root JSON object
     * @param path Postgres JSON path
     * @return object
     */
    public static Object parse(JSONObject o, String path) {
        return lookup(o, path);
    }

    /**
     * Retrieve object from JSON array
     * @param o root JSON array
     * @param path Postgres JSON path
     * @return object
     */
    public static Object parse(JSONArray o, String path) {
        return lookup(o, path);
    }

    /**
     * Retrieve object from JSON tree
     * @param o root JSON object
     * @param path Postgres JSON path
     * @return object
     */
    public static Object parseNode(JsonNode o, String path) {
        return lookupNode(o, path);
    }

    /**
     * Retrieve object from JSON tree
     * @param o root JSON object
     * @param path Postgres JSON path
     * @return object
     */
    public static Object parse(Value o, String path) {
        return lookupValue(o, path);
    }

    /**
     * Parse array of bytes representing a JSON document.
     * @param bytes JSON-containing bytes
     * @param path Postgres JSON path
     * @return parsed object
     */
    public static Object parse(byte[] bytes, String path) {
        // The shortest JSON document, "{}" or "[]", has two characters. Anything shorter is
        // rejected before parsing.
        if (bytes.length < 2) {
            throw new JSONException("byte[] does not contain a proper JSON document");
        }

        try (Reader isr = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
            // The first byte is passed as the first character. This holds for '[' and '{' because
            // both are single bytes in UTF-8.
            return parse(isr, bytes[0], path);
        }
        catch (IOException exc) {
            throw new JSONException(exc);
        }
    }

    /**
     * Parse array of bytes representing a JSON document.
     * @param binary JSON-containing binary value
     * @param path Postgres JSON path
     * @return parsed object
     */
    public static Object parse(BinaryValue binary, String path) {
        return parse(binary.getBytes(), path);
    }

    /**
     * Parse array of characters representing a JSON document.
     * @param chars char-containing array
     * @param path Postgres JSON path
     * @return parsed object
     */
    public static Object parse(char[] chars, String path) {
        if (chars.length < 2) {
            throw new JSONException("char[] does not contain a proper JSON document");
        }

        // ResultHandler is closed here. It serves as the Reader over the chars.
        try (Reader reader = new ResultHandler(chars)) {
            return parse(reader, chars[0], path);
        }
        catch (IOException exc) {
            throw new JSONException(exc);
        }
    }

    /**
     * Parse a sequence of characters representing a JSON document.
     * @param seq character sequence containing object
     * @param path Postgres JSON path
     * @return parsed object
     */
    public static Object parse(CharSequence seq, String path) {
        if (seq.length() < 2) {
            throw new JSONException("CharSequence does not contain a proper JSON document");
        }

        try (CharSequenceReader reader = new CharSequenceReader(seq)) {
            return parse(reader, seq.charAt(0), path);
        }
    }

    /**
     * Parse a stream of bytes representing a JSON document.
     * @param stream input stream containing JSON
     * @param path Postgres JSON path
     * @return parsed object
     */
    public static Object parse(InputStream stream, String path) {
        // Extract first character for the next steps
        int ch = UNSET;

        // The first byte is peeked only if the stream can be reset. Otherwise ch stays UNSET and
        // the reader overload peeks instead.
        if (stream.markSupported()) {
            try {
                stream.mark(1);
                ch = stream.read();
                if (ch == -1) {
                    throw new JSONException("Reader does not contain a proper JSON document");
                }
                stream.reset();
            }
            catch (IOException exc) {
                throw new JSONException(exc);
            }
        }

        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return parse(reader, ch, path);
        }
        catch (IOException exc) {
            throw new JSONException(exc);
        }
    }

    /**
     * Parse a stream of characters representing a JSON document.
     * @param reader reader containing JSON
     * @param path Postgres JSON path
     * @return parsed object
     */
    public static Object parse(Reader reader, String path) {
        return parse(reader, UNSET, path);
    }

    /**
     * The first character chooses between array and object parsing. Only '[' in the very first
     * position selects an array, so leading whitespace leads to object parsing.
     */
    private static Object parse(Reader reader, int ch, String path) {
        // Extract first character for the next steps
        if (ch == UNSET) {
            // A BufferedReader is wrapped around the reader only when needed, so mark(1) and
            // reset() can peek one character without losing it.
            if (! reader.markSupported()) {
                reader = new BufferedReader(reader);
            }

            try {
                reader.mark(1);
                ch = reader.read();
                if (ch == -1) {
                    throw new JSONException("Reader does not contain a proper JSON document");
                }
                reader.reset();
            }
            catch (IOException exc) {
                throw new JSONException(exc);
            }
        }

        JSONTokener tokener = new JSONTokener(reader);
        // The first non-whitespace character decides: '[' is parsed as a JSONArray.
        ch = tokener.nextClean();
        tokener.back();
        if (ch == '[') {
            return lookup(new JSONArray(tokener), path);
        }
        else {
            return lookup(new JSONObject(tokener), path);
        }
    }

    /**
     * Walks the tree one element at a time. The root element is neither index nor key, so it
     * changes nothing. In lax mode any mismatch returns null. In strict mode it throws with the
     * path read so far.
     */
    private static Object lookup(Object o, String path) {
        JsonPathParser parser = new JsonPathParser(path);

        while (parser.hasNext()) {
            PathElement element = parser.nextElement();

            if (element.isIndex()) {
                if (o instanceof JSONArray) {
                    JSONArray array = (JSONArray) o;
                    // Indexes are never negative, so checking only the upper bound is enough.
                    if (element.index() >= array.length()) {
                        if (parser.isLax()) {
                            return null;
                        }
                        throw new JsonPathException(parser, element.index());
                    }
                    o = array.get(element.index());
                }
                else {
                    if (parser.isLax()) {
                        return null;
                    }
                    throw new JsonPathException(parser, JsonPathException.EXPECTED_ARRAY);
                }
            }

            if (element.isKey()) {
                if (o instanceof JSONObject) {
                    JSONObject obj = (JSONObject) o;
                    if (! obj.has(element.key())) {
                        if (parser.isLax()) {
                            return null;
                        }
                        throw new JsonPathException(parser, JsonPathException.NO_OBJECT);
                    }
                    o = obj.get(element.key());
                }
                else {
                    if (parser.isLax()) {
                        return null;
                    }
                    throw new JsonPathException(parser, JsonPathException.EXPECTED_OBJECT);
                }
            }
        }

        // JSONObject.NULL is the org.json marker for a JSON null and is returned as Java null. An
        // intermediate NULL fails the next key or index step as a type mismatch.
        return o == JSONObject.NULL ? null : o;
    }

    /**
     * Same walk as lookup(), over a Jackson tree.
     */
    private static Object lookupNode(JsonNode o, String path) {
        JsonPathParser parser = new JsonPathParser(path);

        while (parser.hasNext()) {
            PathElement element = parser.nextElement();

            if (element.isIndex()) {
                if (o.isArray()) {
                    if (element.index() >= o.size()) {
                        if (parser.isLax()) {
                            return null;
                        }
                        throw new JsonPathException(parser, element.index());
                    }
                    o = o.get(element.index());
                }
                else {
                    if (parser.isLax()) {
                        return null;
                    }
                    throw new JsonPathException(parser, JsonPathException.EXPECTED_ARRAY);
                }
            }

            if (element.isKey()) {
                if (o.isObject()) {
                    if (! o.has(element.key())) {
                        if (parser.isLax()) {
                            return null;
                        }
                        throw new JsonPathException(parser, JsonPathException.NO_OBJECT);
                    }
                    o = o.get(element.key());
                }
                else {
                    if (parser.isLax()) {
                        return null;
                    }
                    throw new JsonPathException(parser, JsonPathException.EXPECTED_OBJECT);
                }
            }
        }

        // Containers come back as JsonNode. Scalars are unwrapped to Java values.
        if (o == null || o.isNull()) {
            return null;
        }
        if (o.isTextual()) {
            return o.asText();
        }
        if (o.isObject() || o.isArray()) {
            return o;
        }
        if (o.isBoolean()) {
            return o.asBoolean();
        }
        // Long is tested before int so that 64-bit values keep their width. Numbers not caught by
        // the earlier checks come back as BigDecimal from decimalValue().
        if (o.isLong()) {
            return o.asLong();
        }
        if (o.isInt() || o.isShort()) {
            return o.asInt();
        }
        if (o.isDouble() || o.isFloat()) {
            return o.asDouble();
        }
        if (o.isNumber()) {
            return o.decimalValue();
        }

        // Default value
        return o.asText();
    }

    /**
     * Same walk over Value trees. Here a null field from getField() counts as a missing key.
     */
    private static Object lookupValue(Value o, String path) {
        JsonPathParser parser = new JsonPathParser(path);

        while (parser.hasNext()) {
            PathElement element = parser.nextElement();

            if (element.isIndex()) {
                if (o instanceof ArrayValue) {
                    ArrayValue array = (ArrayValue) o;
                    if (element.index() >= array.size()) {
                        if (parser.isLax()) {
                            return null;
                        }
                        throw new JsonPathException(parser, element.index());
                    }
                    o = array.getItem(element.index());
                }
                else {
                    if (parser.isLax()) {
                        return null;
                    }
                    throw new JsonPathException(parser, JsonPathException.EXPECTED_ARRAY);
                }
            }

            if (element.isKey()) {
                if (o instanceof StructValue) {
                    o = ((StructValue) o).getField(element.key());
                    if (o == null) {
                        if (parser.isLax()) {
                            return null;
                        }
                        throw new JsonPathException(parser, JsonPathException.NO_OBJECT);
                    }
                }
                else {
                    if (parser.isLax()) {
                        return null;
                    }
                    throw new JsonPathException(parser, JsonPathException.EXPECTED_OBJECT);
                }
            }
        }

        // Containers are returned as they are. Typed leaves are unwrapped to their data. Any other
        // Value is returned unchanged.
        if (o == null || o instanceof NullValue) {
            return null;
        }
        if (o instanceof ArrayValue || o instanceof StructValue) {
            return o;
        }
        if (o instanceof TypedDataValue) {
            return ((TypedDataValue) o).getData();
        }

        return o;
    }
}

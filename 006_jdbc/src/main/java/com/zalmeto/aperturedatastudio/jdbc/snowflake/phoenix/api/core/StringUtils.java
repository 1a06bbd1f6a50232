package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Shared constants and text, stream and JSON helpers of the framework. Text is UTF-8 throughout.
 * JSON paths name one member or array index per step, steps separated by '/'.
 */
public final class StringUtils {

    /** The charset of every text the driver sends or stores. */
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final Charset DEFAULT_CHARSET = CHARSET;
    public static final Charset UTF8 = CHARSET;
    public static final Charset UTF8_CHARSET = CHARSET;
    public static final Charset CHARSET_UTF_8 = CHARSET;
    public static final Charset charset = CHARSET;
    public static final Charset defaultCharset = CHARSET;

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** Dates without a zone are read and written in UTC. */
    public static final TimeZone TIME_ZONE = UTC;
    public static final TimeZone DEFAULT_TIME_ZONE = UTC;

    /** One mapper for all JSON reading and writing; ObjectMapper is thread-safe once configured. */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    public static final ObjectMapper objectMapper = OBJECT_MAPPER;
    public static final ObjectMapper jsonMapper = OBJECT_MAPPER;
    public static final ObjectMapper JSON_MAPPER = OBJECT_MAPPER;

    /** Content-Type headers of the document kinds a resource may hold. */
    public static final Header JSON = new BasicHeader("Content-Type", "application/json");
    public static final Header XML = new BasicHeader("Content-Type", "application/xml");
    public static final Header CSV = new BasicHeader("Content-Type", "text/csv");
    public static final Header YAML = new BasicHeader("Content-Type", "application/yaml");
    public static final Header UNKNOWN_TYPE = new BasicHeader("Content-Type", "application/octet-stream");

    public static final Header JSON_ACCEPT_HEADER = new BasicHeader("Accept", "application/json");
    public static final Header CONTENT_TYPE_HEADER = new BasicHeader("Content-Type", "application/json");
    public static final Header USER_AGENT_HEADER = new BasicHeader("User-Agent", "Java-JDBC");
    public static final ContentType FORM_CONTENT_TYPE = ContentType.APPLICATION_FORM_URLENCODED;

    private StringUtils() {
    }

    // ---- emptiness and comparison

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(char[] s) {
        return s == null || s.length == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmpty(char[] s) {
        return isEmpty(s);
    }

    public static boolean isEmptyChars(char[] s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmptyChars(char[] s) {
        return isEmpty(s);
    }

    public static boolean isNullOrEmptyChars(CharSequence s) {
        return isEmpty(s);
    }

    /** Null, empty or white space only. */
    public static boolean isBlank(CharSequence s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Holds at least one character that is not white space. */
    public static boolean hasText(char[] s) {
        return s != null && !isBlank(new String(s));
    }

    public static boolean hasText(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean isEmptyArray(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNotEmpty(Object[] a) {
        return !isEmptyArray(a);
    }

    /** Equal values, char arrays compared by content; two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        if (a instanceof char[] && b instanceof char[]) {
            return Arrays.equals((char[]) a, (char[]) b);
        }
        return Objects.equals(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return areEqual(a, b);
    }

    /** The same text ignoring case. */
    public static boolean sameText(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** value, or defaultValue when value is null or empty. */
    public static String valueOrDefault(String value, String defaultValue) {
        return isEmpty(value) ? defaultValue : value;
    }

    // ---- tokens and lists

    public static String[] split(CharSequence s, char separator) {
        return split(s.toString(), 0, separator, Integer.MAX_VALUE, false);
    }

    /**
     * The parts of s from start on, split at separator into at most maxParts parts; the last part
     * keeps the rest of the text. With collapse set, a run of separators counts as one and
     * separators at the ends are skipped.
     */
    public static String[] split(String s, int start, char separator, int maxParts, boolean collapse) {
        List<String> parts = new ArrayList<>();
        int pos = start;
        int len = s.length();
        if (collapse) {
            while (pos < len && s.charAt(pos) == separator) {
                pos++;
            }
            while (len > pos && s.charAt(len - 1) == separator) {
                len--;
            }
            if (pos == len) {
                return new String[0];
            }
        }
        while (parts.size() < maxParts - 1) {
            int next = s.indexOf(separator, pos);
            if (next < 0 || next >= len) {
                break;
            }
            parts.add(s.substring(pos, next));
            pos = next + 1;
            if (collapse) {
                while (pos < len && s.charAt(pos) == separator) {
                    pos++;
                }
            }
        }
        parts.add(s.substring(pos, len));
        return parts.toArray(new String[0]);
    }

    /** The position of token among the separator-separated tokens of list, or -1. */
    public static int indexOfToken(String list, String token, char separator) {
        if (list == null || token == null) {
            return -1;
        }
        String[] tokens = split(list, separator);
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals(token)) {
                return i;
            }
        }
        return -1;
    }

    public static int indexOfItem(String list, String item, char separator) {
        return indexOfToken(list, item, separator);
    }

    /** Token n (from 0) of s, or null when s has fewer tokens. */
    public static String nthToken(String s, int n, char separator) {
        String[] tokens = split(s, separator);
        return n < tokens.length ? tokens[n] : null;
    }

    public static int indexOf(Object[] array, Object value) {
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], value)) {
                return i;
            }
        }
        return -1;
    }

    /** The first position in s of any of chars, or -1. */
    public static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /** The text of s from start up to the first stop character, or to the end. */
    public static String readUntil(CharSequence s, int start, char stop) {
        int i = start;
        while (i < s.length() && s.charAt(i) != stop) {
            i++;
        }
        return s.subSequence(start, i).toString();
    }

    public static String join(String[] parts, char separator) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(p);
        }
        return sb.toString();
    }

    // ---- trimming, padding and quoting

    /** s without the leading and trailing c characters. */
    public static String trimChar(String s, char c) {
        int start = 0;
        int end = s.length();
        while (start < end && s.charAt(start) == c) {
            start++;
        }
        while (end > start && s.charAt(end - 1) == c) {
            end--;
        }
        return s.substring(start, end);
    }

    public static String trimTrailing(String s, char c) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == c) {
            end--;
        }
        return s.substring(0, end);
    }

    /** s padded in front with pad up to width characters. */
    public static String padTo(CharSequence s, int width, char pad) {
        StringBuilder sb = new StringBuilder(Math.max(width, s.length()));
        for (int i = s.length(); i < width; i++) {
            sb.append(pad);
        }
        return sb.append(s).toString();
    }

    /** s padded behind with pad up to width characters. */
    public static String padRight(String s, int width, char pad) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < width) {
            sb.append(pad);
        }
        return sb.toString();
    }

    /**
     * Whether a connection-string value can be written as it is: not empty, no ';', '=', quote or
     * brace, and no white space at its ends.
     */
    public static boolean isSafeUnquoted(String value) {
        if (isEmpty(value) || Character.isWhitespace(value.charAt(0))
                || Character.isWhitespace(value.charAt(value.length() - 1))) {
            return false;
        }
        return indexOfAny(value, ";=\"{}") < 0;
    }

    /** value in double quotes, a quote inside it doubled. */
    public static String quote(String value) {
        return '"' + value.replace("\"", "\"\"") + '"';
    }

    /** name without surrounding double quotes, doubled quotes inside made single. */
    public static String unquote(String name) {
        if (name != null && name.length() >= 2 && name.charAt(0) == '"' && name.charAt(name.length() - 1) == '"') {
            return name.substring(1, name.length() - 1).replace("\"\"", "\"");
        }
        return name;
    }

    // ---- numbers

    public static int parseInt(String s) {
        return Integer.parseInt(s.trim());
    }

    public static short parseShort(String s) {
        return Short.parseShort(s.trim());
    }

    /** The number in s, or 0 when s is null or not a number. */
    public static int toInt(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The error code a message key names, or -1 when the key is not a number. */
    public static int parseErrorCode(String key) {
        try {
            return Integer.parseInt(key.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---- bytes and text

    public static byte[] toBytes(CharSequence text) {
        return text.toString().getBytes(CHARSET);
    }

    public static byte[] encodeUtf8(CharSequence text) {
        return text.toString().getBytes(CHARSET);
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, CHARSET);
    }

    public static String toText(byte[] bytes) {
        return bytes == null ? null : new String(bytes, CHARSET);
    }

    /** The first length bytes as text, each byte outside printable ASCII shown as '.'. */
    public static String toDisplayString(byte[] bytes, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int b = bytes[i] & 0xff;
            sb.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
        }
        return sb.toString();
    }

    /** The value of a Basic Authorization header for "user:password". */
    public static String toBasicAuthHeader(String credentials) {
        return "Basic " + Base64.getEncoder().encodeToString(encodeUtf8(credentials));
    }

    /** The value of a Basic Authorization header for "user:password", as toBasicAuthHeader. */
    public static String encodeBase64(String credentials) {
        return toBasicAuthHeader(credentials);
    }

    // ---- streams

    /** Reads to the end, or, with a buffer, at most buffer.length bytes; returns the bytes read. */
    public static byte[] readBytes(InputStream in, byte[] buffer) throws IOException {
        if (buffer == null) {
            return in.readAllBytes();
        }
        int n = in.readNBytes(buffer, 0, buffer.length);
        return n == buffer.length ? buffer : Arrays.copyOf(buffer, n);
    }

    public static byte[] readAll(InputStream in, byte[] buffer) throws IOException {
        return readBytes(in, buffer);
    }

    /** Reads to the end, or fills buffer completely; a stream that ends first throws EOFException. */
    public static byte[] readFully(InputStream in, byte[] buffer) throws IOException {
        if (buffer == null) {
            return in.readAllBytes();
        }
        if (in.readNBytes(buffer, 0, buffer.length) < buffer.length) {
            throw new EOFException();
        }
        return buffer;
    }

    /** Reads at most buffer.length bytes into buffer and returns it; bytes not read stay 0. */
    public static byte[] readInto(InputStream in, byte[] buffer) throws IOException {
        in.readNBytes(buffer, 0, buffer.length);
        return buffer;
    }

    /** Reads to the end, or at most maxSize characters when maxSize is positive. */
    public static String readString(Reader reader, int maxSize) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((maxSize <= 0 || sb.length() < maxSize)
                && (n = reader.read(buf, 0, maxSize <= 0 ? buf.length : Math.min(buf.length, maxSize - sb.length()))) >= 0) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /** Closes c, ignoring a null c and any failure. */
    public static void closeQuietly(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception ignored) {
                // nothing to do: the resource is given up either way
            }
        }
    }

    /** Gives the request's connection back to its pool. */
    public static void release(HttpRequestBase request) {
        if (request != null) {
            request.releaseConnection();
        }
    }

    /** The address of this host, or its name with byName set; null when it cannot be found. */
    public static String getHostAddress(boolean byName) {
        try {
            InetAddress local = InetAddress.getLocalHost();
            return byName ? local.getHostName() : local.getHostAddress();
        } catch (IOException e) {
            return null;
        }
    }

    // ---- JSON

    /** The node a JSON pointer names, with or without a leading '#'; null when there is none. */
    public static JsonNode getNodeAt(JsonNode doc, String pointer) {
        String p = pointer.startsWith("#") ? pointer.substring(1) : pointer;
        if (p.isEmpty()) {
            return doc;
        }
        JsonNode node = doc.at(p.startsWith("/") ? p : '/' + p);
        return node.isMissingNode() ? null : node;
    }

    /** The node at path below root, or null. */
    public static JsonNode findNode(JsonNode root, String path) {
        JsonNode node = root;
        for (String step : split(path, 0, '/', Integer.MAX_VALUE, true)) {
            if (node == null) {
                return null;
            }
            node = step(node, step);
        }
        return node;
    }

    private static JsonNode step(JsonNode node, String step) {
        if (node.isArray()) {
            try {
                return node.get(Integer.parseInt(step));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return node.get(step);
    }

    /** The text of a scalar node, the JSON of any other node, or defaultValue for none or null. */
    public static String textOf(JsonNode node, String defaultValue) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return defaultValue;
        }
        return node.isValueNode() ? node.asText() : node.toString();
    }

    public static String getJsonText(JsonNode root, String path) {
        return root == null || path == null ? null : textOf(findNode(root, path), null);
    }

    /** The text at path in a JSON document given as text or as a parsed node. */
    public static String extractValue(Object body, String path) throws IOException {
        if (body == null) {
            return null;
        }
        JsonNode root = body instanceof JsonNode ? (JsonNode) body : OBJECT_MAPPER.readTree(body.toString());
        return getJsonText(root, path);
    }

    /**
     * The node at path from the innermost node of stack; each ".." step moves one node out.
     */
    public static JsonNode resolvePath(Stack<JsonNode> stack, String path) {
        int level = stack.size() - 1;
        JsonNode node = level < 0 ? null : stack.get(level);
        for (String step : split(path, 0, '/', Integer.MAX_VALUE, true)) {
            if (node == null) {
                return null;
            }
            if (step.equals("..")) {
                level--;
                node = level < 0 ? null : stack.get(level);
            } else {
                node = step(node, step);
            }
        }
        return node;
    }
}

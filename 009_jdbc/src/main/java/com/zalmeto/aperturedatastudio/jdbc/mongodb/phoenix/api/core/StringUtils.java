package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.TimeZone;

/**
 * Text, byte and JSON helpers shared by the framework. Text is UTF-8 and times are UTC unless
 * said otherwise.
 */
public final class StringUtils {

    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final Charset DEFAULT_CHARSET = CHARSET;
    public static final Charset defaultCharset = CHARSET;
    public static final Charset charset = CHARSET;

    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    public static final TimeZone TIME_ZONE = UTC;
    public static final TimeZone utcZone = UTC;

    public static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    public static final ObjectMapper OBJECT_MAPPER = JSON_MAPPER;
    public static final ObjectMapper MAPPER = JSON_MAPPER;
    public static final ObjectMapper jsonMapper = JSON_MAPPER;
    public static final ObjectMapper objectMapper = JSON_MAPPER;

    public static final ContentType CONTENT_TYPE_XML = ContentType.create("application/xml", CHARSET);
    public static final ContentType CONTENT_TYPE_DEFAULT = ContentType.create("application/json", CHARSET);
    public static final ContentType FORM_CONTENT_TYPE = ContentType.APPLICATION_FORM_URLENCODED;

    public static final Header XML_CONTENT_TYPE = new BasicHeader("Content-Type", "application/xml");
    public static final Header JSON_CONTENT_TYPE = new BasicHeader("Content-Type", "application/json");
    public static final Header YAML_CONTENT_TYPE = new BasicHeader("Content-Type", "application/yaml");
    public static final Header CSV_CONTENT_TYPE = new BasicHeader("Content-Type", "text/csv");
    public static final Header DEFAULT_CONTENT_TYPE = JSON_CONTENT_TYPE;
    public static final Header jsonHeader = JSON_CONTENT_TYPE;
    public static final Header acceptHeader = new BasicHeader("Accept", "application/json");
    public static final Header commonHeader = new BasicHeader("Accept-Charset", "utf-8");

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(char[] s) {
        return s == null || s.length == 0;
    }

    public static boolean isEmpty(Object[] a) {
        return a == null || a.length == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isEmptyString(String s) {
        return isEmpty(s);
    }

    public static boolean isEmptyArray(char[] s) {
        return isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String repeat(int count, char c) {
        char[] chars = new char[Math.max(count, 0)];
        java.util.Arrays.fill(chars, c);
        return new String(chars);
    }

    /** s between quote chars, a quote char inside doubled. */
    public static String quote(String s, char quote) {
        String q = String.valueOf(quote);
        return q + s.replace(q, q + q) + q;
    }

    /** s without leading and trailing c. */
    public static String trimChar(String s, char c) {
        int start = 0;
        int end = s.length();
        while (start < end && s.charAt(start) == c) start++;
        while (end > start && s.charAt(end - 1) == c) end--;
        return s.substring(start, end);
    }

    /** s left-padded with c to at least width chars. */
    public static String pad(CharSequence s, int width, char c) {
        return s.length() >= width ? s.toString() : repeat(width - s.length(), c) + s;
    }

    /** s right-padded with c to at least width chars. */
    public static String padRight(String s, int width, char c) {
        return s.length() >= width ? s : s + repeat(width - s.length(), c);
    }

    public static String[] split(CharSequence s, char separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == separator) {
                parts.add(s.subSequence(start, i).toString());
                start = i + 1;
            }
        }
        parts.add(s.subSequence(start, s.length()).toString());
        return parts.toArray(new String[0]);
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

    /** The index-th token (0-based) of s split at separator, or null when there are fewer. */
    public static String getToken(CharSequence s, int index, char separator) {
        if (s == null) return null;
        String[] tokens = split(s, separator);
        return index < tokens.length ? tokens[index] : null;
    }

    /** The text of s from start up to the first stop char, or to the end. */
    public static String substringUntil(CharSequence s, int start, char stop) {
        for (int i = start; i < s.length(); i++) {
            if (s.charAt(i) == stop) return s.subSequence(start, i).toString();
        }
        return s.subSequence(start, s.length()).toString();
    }

    /** The index of token as a whole item of the separated list, or -1. */
    public static int indexOfToken(String list, String token, char separator) {
        int at = 0;
        for (String item : split(list, separator)) {
            if (item.equals(token)) return at;
            at += item.length() + 1;
        }
        return -1;
    }

    public static int indexOf(String s, String part) {
        return s == null ? -1 : s.indexOf(part);
    }

    public static int indexOf(Object[] items, String item) {
        for (int i = 0; items != null && i < items.length; i++) {
            if (Objects.equals(items[i], item)) return i;
        }
        return -1;
    }

    /** The number a message key starts with, or -1 when it starts with none. */
    public static int parseErrorCode(String key) {
        int end = 0;
        while (end < key.length() && Character.isDigit(key.charAt(end))) end++;
        return end == 0 || end > 9 ? -1 : Integer.parseInt(key.substring(0, end));
    }

    /** A whole number in text, 0 when there is none. */
    public static int parseNumber(String text) {
        try {
            return text == null ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static byte[] toBytes(CharSequence s) {
        return s.toString().getBytes(CHARSET);
    }

    public static byte[] getBytes(CharSequence s) {
        return toBytes(s);
    }

    public static byte[] toUtf8Bytes(CharSequence s) {
        return toBytes(s);
    }

    public static String toText(byte[] bytes) {
        return new String(bytes, CHARSET);
    }

    public static String bytesToString(byte[] bytes) {
        return toText(bytes);
    }

    public static String encodeBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** The value of an HTTP Basic Authorization header for "user:password". */
    public static String encodeBasicAuth(String userAndPassword) {
        return "Basic " + encodeBase64(toBytes(userAndPassword));
    }

    /** Hex of the first len bytes, two digits each, with the printable chars beside them. */
    public static String formatBytes(byte[] bytes, int len) {
        StringBuilder hex = new StringBuilder(len * 2);
        StringBuilder text = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            hex.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
            text.append(bytes[i] >= 0x20 && bytes[i] < 0x7F ? (char) bytes[i] : '.');
        }
        return hex + " " + text;
    }

    /**
     * With buf, reads until buf is full or the stream ends and returns the bytes read (buf itself
     * when full); with null, reads the whole stream.
     */
    public static byte[] readBytes(InputStream in, byte[] buf) throws IOException {
        if (buf == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
        int n = in.readNBytes(buf, 0, buf.length);
        return n == buf.length ? buf : java.util.Arrays.copyOf(buf, n);
    }

    public static byte[] readFully(InputStream in, byte[] buf) throws IOException {
        return readBytes(in, buf);
    }

    /** At most limit chars of the reader, or all of them when limit is 0 or less. */
    public static String readString(Reader reader, int limit) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] chunk = new char[4096];
        int n;
        while ((limit <= 0 || sb.length() < limit)
                && (n = reader.read(chunk, 0, limit <= 0 ? chunk.length : Math.min(chunk.length, limit - sb.length()))) != -1) {
            sb.append(chunk, 0, n);
        }
        return sb.toString();
    }

    public static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) c.close();
        } catch (Exception ignored) {
            // closing is best effort
        }
    }

    /** Releases the connection of a request. */
    public static void closeQuietly(HttpRequestBase request) {
        if (request != null) request.releaseConnection();
    }

    /** The node at a JSON pointer ("/a/b") or dotted path ("a.b") under node, or null. */
    public static JsonNode findNode(JsonNode node, String path) {
        if (node == null || path == null) return null;
        if (path.startsWith("/")) {
            JsonNode found = node.at(path);
            return found.isMissingNode() ? null : found;
        }
        JsonNode current = node;
        for (String part : split(path, '.')) {
            if (current == null) return null;
            current = current.get(part);
        }
        return current;
    }

    /** The first value named name anywhere under node, or null. */
    public static JsonNode findValue(JsonNode node, String name) {
        return node == null ? null : node.findValue(name);
    }

    public static String asString(JsonNode node, String defaultValue) {
        return node == null || node.isNull() || node.isMissingNode() ? defaultValue : node.asText();
    }

    public static String textOrDefault(JsonNode node, String defaultValue) {
        return asString(node, defaultValue);
    }

    /** key looked up from the innermost node of the stack outwards. */
    public static JsonNode resolvePath(Stack<JsonNode> stack, String key) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            JsonNode found = findNode(stack.get(i), key);
            if (found != null) return found;
        }
        return null;
    }
}

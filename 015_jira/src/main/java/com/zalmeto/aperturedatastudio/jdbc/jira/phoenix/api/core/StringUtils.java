package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Text, stream and JSON helpers shared by the REST adapter.
 */
public final class StringUtils
{
    public static final Charset CHARSET = StandardCharsets.UTF_8;
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    public static final ObjectMapper MAPPER = new ObjectMapper();
    public static final ObjectMapper JSON_MAPPER = MAPPER;
    public static final ObjectMapper OBJECT_MAPPER = MAPPER;
    public static final Header ACCEPT_HEADER = new BasicHeader("Accept", "application/json");
    public static final Header ACCEPT_CHARSET_HEADER = new BasicHeader("Accept-Charset", DEFAULT_CHARSET.name());
    /** Sent with every request before the request's own headers. */
    public static final Header DEFAULT_HEADER = new BasicHeader("User-Agent", "zalmeto-rest-driver");
    public static final Header CONTENT_TYPE_HEADER = new BasicHeader("Content-Type", "application/json");
    public static final org.apache.http.entity.ContentType CONTENT_TYPE = org.apache.http.entity.ContentType.APPLICATION_FORM_URLENCODED;

    private StringUtils()
    {
    }

    /** Reads the stream to its end; limit null means no limit. */
    public static byte[] readFully(InputStream in, Integer limit) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
        {
            out.write(buf, 0, n);
            if (limit != null && out.size() >= limit)
            {
                break;
            }
        }
        return out.toByteArray();
    }

    public static void closeQuietly(InputStream in)
    {
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (IOException ignored)
            {
                // closing is best effort
            }
        }
    }

    /** The MD5 digest of the UTF-8 form of s, in upper-case hex. */
    public static String toHexDigest(CharSequence s)
    {
        byte[] digest;
        try
        {
            digest = com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.util.DigestProvider.getMd5().digest(s.toString().getBytes(CHARSET));
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest)
        {
            sb.append(com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.HexDigits.HEX_DIGITS[(b >> 4) & 0xF]).append(com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.HexDigits.HEX_DIGITS[b & 0xF]);
        }
        return sb.toString();
    }

    public static boolean isEmpty(CharSequence s)
    {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(char[] s)
    {
        return s == null || s.length == 0;
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    public static String base64Encode(String s)
    {
        return Base64.getEncoder().encodeToString(s.getBytes(CHARSET));
    }

    /** Keeps only the characters of s that appear in allowed. */
    public static String retainChars(String s, String allowed)
    {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray())
        {
            if (allowed.indexOf(c) >= 0)
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** The position of token in the sep-separated list, compared ignoring case, or -1. */
    public static int indexOfToken(String list, String token, char sep)
    {
        if (list == null || token == null)
            return -1;
        String[] tokens = split(list, sep);
        for (int i = 0; i < tokens.length; i++)
            if (tokens[i].trim().equalsIgnoreCase(token))
                return i;
        return -1;
    }

    /** The text of s from start up to the first c after it, or to the end. */
    public static String substringBefore(CharSequence s, int start, char c)
    {
        if (s == null)
            return null;
        String t = s.toString();
        int end = t.indexOf(c, start);
        return end < 0 ? t.substring(start) : t.substring(start, end);
    }

    /** s as an int, or 0 when it is not a number. */
    public static int toInt(String s)
    {
        try
        {
            return s == null ? 0 : Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /** s without c at either end; null stays null. */
    public static String trimChar(String s, char c)
    {
        return trim(s, c);
    }

    /** s without any of the characters in chars. */
    public static String removeChars(String s, String chars)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
            if (chars.indexOf(s.charAt(i)) < 0)
                sb.append(s.charAt(i));
        return sb.toString();
    }

    /** Closes c, ignoring a failure; null is ignored. */
    public static void closeQuietly(java.io.Closeable c)
    {
        try
        {
            if (c != null)
                c.close();
        }
        catch (IOException ignored)
        {
            // nothing to do: the stream is not used again
        }
    }

    /** s with each '.' replaced by c: a dotted JSON path as a c-separated one. */
    public static String replaceDots(String s, char c)
    {
        return s == null ? null : s.replace('.', c);
    }

    /** The digits in sb as an int, or -1 when sb is empty. */
    public static int parseInt(StringBuilder sb)
    {
        return sb.length() == 0 ? -1 : Integer.parseInt(sb.toString());
    }

    /** The parts of s from start between the sep characters, at most limit of them (0: any number), trimmed if asked. */
    public static String[] split(CharSequence s, int start, char sep, int limit, boolean trim)
    {
        List<String> parts = new ArrayList<>();
        String t = s.toString();
        int from = start;
        while (true)
        {
            int i = limit > 0 && parts.size() == limit - 1 ? -1 : t.indexOf(sep, from);
            String part = i < 0 ? t.substring(from) : t.substring(from, i);
            parts.add(trim ? part.trim() : part);
            if (i < 0)
                break;
            from = i + 1;
        }
        return parts.toArray(new String[0]);
    }

    public static String[] split(CharSequence s, char sep)
    {
        return split(s.toString(), sep);
    }

    /** Splits on sep; no regular expression is involved and empty parts are kept. */
    public static String[] split(String s, char sep)
    {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = s.indexOf(sep); i >= 0; i = s.indexOf(sep, start))
        {
            parts.add(s.substring(start, i));
            start = i + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    /** Removes c from both ends of s. */
    public static String strip(CharSequence s, char c)
    {
        int b = 0;
        int e = s.length();
        while (b < e && s.charAt(b) == c)
        {
            b++;
        }
        while (e > b && s.charAt(e - 1) == c)
        {
            e--;
        }
        return s.subSequence(b, e).toString();
    }

    public static String trim(String s, char c)
    {
        return s == null ? null : strip(s, c);
    }

    /** The node at a path of member names separated by '.' or '/' below node, or null. */
    public static JsonNode findNode(JsonNode node, String path)
    {
        return selectPath(null, node, path, false);
    }

    /** The node at a path of member names separated by '.' or '/' below node (names compared ignoring case if asked), or null. */
    public static JsonNode selectPath(Object log, JsonNode node, String path, boolean ignoreCase)
    {
        if (node == null || path == null)
            return null;
        JsonNode n = node;
        for (String name : path.replace('.', '/').split("/"))
        {
            if (name.isEmpty())
                continue;
            n = findNode(log, n, name, ignoreCase);
            if (n == null)
                return null;
        }
        return n;
    }

    /** The text of a value node, def for null, a missing node or JSON null. */
    public static String asText(JsonNode node, String def)
    {
        return node == null || node.isNull() || node.isMissingNode() ? def : node.asText();
    }

    /**
     * The child of node named name; when ignoreCase and no exact match exists, the first field whose
     * name matches without regard to case.
     */
    public static JsonNode findNode(Object log, JsonNode node, String name, boolean ignoreCase)
    {
        if (node == null || name == null)
        {
            return null;
        }
        JsonNode n = node.get(name);
        if (n == null && ignoreCase)
        {
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();)
            {
                Map.Entry<String, JsonNode> e = it.next();
                if (e.getKey().equalsIgnoreCase(name))
                {
                    return e.getValue();
                }
            }
        }
        return n;
    }

    /** The member name of node, or the node at a slash path of member names ("items/properties"). */
    public static JsonNode getNode(JsonNode node, String name)
    {
        JsonNode n = findNode(null, node, name, false);
        if (n != null || name == null || name.indexOf('/') < 0)
            return n;
        for (String part : name.split("/"))
            node = part.isEmpty() ? node : findNode(null, node, part, false);
        return node;
    }

    public static String getText(JsonNode node, String name)
    {
        JsonNode n = getNode(node, name);
        return n == null || n.isNull() ? null : n.asText();
    }

    public static Long getLong(JsonNode node, String name)
    {
        JsonNode n = getNode(node, name);
        return n == null || n.isNull() ? null : n.asLong();
    }

    /** The text in CHARSET. */
    public static byte[] toBytes(CharSequence s)
    {
        return s.toString().getBytes(CHARSET);
    }
}

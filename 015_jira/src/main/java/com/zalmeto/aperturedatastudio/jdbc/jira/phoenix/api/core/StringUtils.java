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

    public static JsonNode getNode(JsonNode node, String name)
    {
        return findNode(null, node, name, false);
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

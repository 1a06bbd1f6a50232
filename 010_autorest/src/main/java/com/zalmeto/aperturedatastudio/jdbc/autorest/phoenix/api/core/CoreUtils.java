package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import org.apache.http.message.BasicHeader;
import org.apache.http.Header;
import java.nio.charset.StandardCharsets;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.io.Closeable;

/**
 * Small helpers shared by the REST code.
 */
public final class CoreUtils
{
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Name of the charset request bodies are encoded in.
     */
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    private CoreUtils()
    {
    }

    public static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /**
     * Reads the stream to its end, or to at most max bytes when max is given.
     */
    public static byte[] readBytes(InputStream in, Integer max) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int limit = max == null ? Integer.MAX_VALUE : max;
        int n;
        while (out.size() < limit && (n = in.read(buf, 0, Math.min(buf.length, limit - out.size()))) != -1)
        {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Reads the reader to its end, or to at most max characters when max is above 0.
     */
    public static String readString(Reader in, int max) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int limit = max > 0 ? max : Integer.MAX_VALUE;
        int n;
        while (sb.length() < limit && (n = in.read(buf, 0, Math.min(buf.length, limit - sb.length()))) != -1)
        {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    /**
     * Text of a field of a JSON object; null when the node or field is missing or null.
     */
    public static String getText(JsonNode node, String field)
    {
        JsonNode value = node == null ? null : node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    public static final ObjectMapper MAPPER = OBJECT_MAPPER;

    public static final Header ACCEPT_HEADER = new BasicHeader("Accept", "application/json, text/csv, text/xml, text/html;q=0.9, */*;q=0.8");

    public static final Header ACCEPT_ENCODING_HEADER = new BasicHeader("Accept-Encoding", "gzip, deflate");

    public static boolean isNullOrEmpty(String s)
    {
        return isEmpty(s);
    }

    public static void closeQuietly(Closeable c)
    {
        try
        {
            if (c != null)
            {
                c.close();
            }
        }
        catch (IOException ignored)
        {
            // nothing to do on close
        }
    }

    /**
     * Splits at each separator, keeping empty parts: "a,,b" gives "a", "", "b".
     */
    public static String[] split(CharSequence s, char separator)
    {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == separator)
            {
                parts.add(s.subSequence(start, i).toString());
                start = i + 1;
            }
        }
        parts.add(s.subSequence(start, s.length()).toString());
        return parts.toArray(new String[0]);
    }

    public static String[] split(String s, char separator)
    {
        return split((CharSequence) s, separator);
    }

    public static String repeat(int count, String s)
    {
        return count <= 0 ? "" : s.repeat(count);
    }
}

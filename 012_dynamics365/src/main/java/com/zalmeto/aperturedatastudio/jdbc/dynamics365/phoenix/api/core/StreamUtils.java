package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Stream and text helpers. */
public final class StreamUtils
{
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private StreamUtils()
    {
    }

    public static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrEmpty(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    /** Reads the stream to its end and closes it; the log, when given, notes the byte count. */
    public static byte[] readFully(InputStream in, LogBuilder log) throws IOException
    {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            if (log != null && log.isLoggable(java.util.logging.Level.FINEST)) {
                log.startLogMessage("read").addLogPair("bytes", out.size()).log(java.util.logging.Level.FINEST, "StreamUtils.readFully");
            }
            return out.toByteArray();
        }
    }

    /** Reads a response body to its end. */
    public static byte[] readBytes(ResponseBody body, LogBuilder log) throws IOException
    {
        return readFully(body, log);
    }

    /** Reads the text to its end, in chunks of the given size. */
    public static String readText(Reader reader, int chunkSize) throws IOException
    {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[Math.max(chunkSize, 1)];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }
}

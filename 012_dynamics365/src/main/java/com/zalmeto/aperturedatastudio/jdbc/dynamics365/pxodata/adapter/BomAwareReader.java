/*
 * Wraps an input stream as a character Reader whose charset comes from a leading byte order mark,
 * or from a caller-supplied encoding when there is no mark. The constructor peeks at up to four
 * bytes through a PushbackInputStream, picks the charset and pushes back the bytes that are not
 * part of the mark. It then builds one InputStreamReader, to which read, close and getEncoding all
 * delegate.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class BomAwareReader extends Reader {
    private static final int BOM_MAX_LENGTH = 4;

    private final InputStreamReader reader;

    public BomAwareReader(InputStream is, String defaultEncoding) throws IOException {
        String detectedEncoding;
        int skipCount;

        final byte[] bom = new byte[BOM_MAX_LENGTH];
        final PushbackInputStream pbis = new PushbackInputStream(is, BOM_MAX_LENGTH);
        int filled = 0;
        // A single read may return fewer bytes than asked for, so this loops until four bytes are
        // buffered or the stream ends; unfilled slots stay zero.
        while (filled < bom.length) {
            final int n = pbis.read(bom, filled, bom.length - filled);
            if (n < 0) {
                break;
            }
            filled += n;
        }
        final int read = filled;

        if (bom[0] == (byte) 0xEF && bom[1] == (byte) 0xBB && bom[2] == (byte) 0xBF) {
            detectedEncoding = "UTF-8";
            // For example, EF BB BF 41 with read 4 gives skipCount 1, so byte 0x41 is pushed back
            // and becomes the first byte decoded.
            skipCount = read - 3;
        } else if (bom[0] == (byte) 0xFE && bom[1] == (byte) 0xFF) {
            detectedEncoding = "UTF-16BE";
            skipCount = read - 2;
        } else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE && bom[2] == 0x00 && bom[3] == 0x00) {
            detectedEncoding = "UTF-32LE";
            skipCount = read - 4;
        } else if (bom[0] == (byte) 0xFF && bom[1] == (byte) 0xFE) {
            detectedEncoding = "UTF-16LE";
            skipCount = read - 2;
        } else if (bom[0] == 0x00 && bom[1] == 0x00 && bom[2] == (byte) 0xFE && bom[3] == (byte) 0xFF) {
            detectedEncoding = "UTF-32BE";
            skipCount = read - 4;
        } else {
            detectedEncoding = defaultEncoding;
            // When no mark is recognised, every byte read is pushed back unchanged.
            skipCount = read;
        }

        // push back the bytes that follow the byte order mark
        if (skipCount > 0) {
            pbis.unread(bom, read - skipCount, skipCount);
        } else if (skipCount < -1) {
            pbis.unread(bom, 0, 0);
        }

        if (detectedEncoding == null) {
            // With no mark and a null default, InputStreamReader falls back to the platform
            // default charset.
            reader = new InputStreamReader(pbis);
        } else {
            reader = new InputStreamReader(pbis, detectedEncoding);
        }
    }

    public String getEncoding() {
        return reader.getEncoding();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return reader.read(cbuf, off, len);
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}

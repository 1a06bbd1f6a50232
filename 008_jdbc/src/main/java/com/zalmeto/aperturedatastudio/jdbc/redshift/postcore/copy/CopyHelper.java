package com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.copy;

import com.zalmeto.aperturedatastudio.jdbc.redshift.base.CopyOptions;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.wp.PacketWriter;
import com.zalmeto.aperturedatastudio.jdbc.redshift.util.RowBatch;

import java.sql.SQLException;

/**
 * Writes batch rows as the CSV text a COPY reads: fields separated by U+001F and quoted with
 * U+007F (a quote inside a value is doubled), NULL written as U+0001, one row per line.
 */
public final class CopyHelper
{
    public static final char DELIMITER = '\u001f';
    public static final char QUOTE = '\u007f';
    public static final char NULL = '\u0001';

    private CopyHelper() {}

    public static void writeRows(PacketWriter out, BaseConnection connection, RowBatch rows, CopyOptions options)
            throws SQLException
    {
        StringBuilder line = new StringBuilder();
        for (int r = 0; r < rows.size(); r++) {
            line.setLength(0);
            Object[] row = rows.get(r);
            for (int c = 0; c < row.length; c++) {
                if (c > 0) line.append(DELIMITER);
                if (row[c] == null) {
                    line.append(NULL);
                } else {
                    String value = row[c] instanceof byte[] ? toHex((byte[]) row[c]) : row[c].toString();
                    line.append(QUOTE).append(value.replace(String.valueOf(QUOTE), "" + QUOTE + QUOTE)).append(QUOTE);
                }
            }
            out.write(line.append('\n').toString());
        }
    }

    private static String toHex(byte[] data)
    {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return sb.toString();
    }
}

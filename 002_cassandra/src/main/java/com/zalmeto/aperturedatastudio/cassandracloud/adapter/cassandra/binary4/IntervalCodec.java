/*
 * Decodes a duration column into compact text such as 1y2mo3d4h. The duration is sent as three
 * zig-zag variable-length integers for months, days and nanoseconds. decode reads the length and
 * then the three numbers from the connection stream, and readVarint undoes the variable-length and
 * zig-zag encodings. formatInterval then splits each part into larger units through appendUnit.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary4;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.AbstractConnectionTask;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.ByteReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.Codec;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.binary3.BigEndianIntReader;
import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network.NetworkReader;
import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;

public class IntervalCodec extends Codec {
    public static final IntervalCodec INSTANCE = new IntervalCodec(new BigEndianIntReader());

    ByteReader reader;

    static final int MILLIS_PER_SECOND = 1000;
    static final long NANOS_PER_MILLI = 1000 * 1000;
    static final long NANOS_PER_SECOND = 1000 * NANOS_PER_MILLI;
    static final long NANOS_PER_MINUTE = 60 * NANOS_PER_SECOND;
    static final long NANOS_PER_HOUR = 60 * NANOS_PER_MINUTE;
    static final int MONTHS_PER_YEAR = 12;

    protected IntervalCodec(ByteReader reader)
    {
        this.reader = reader;
    }

    @Override
    public String decode(AbstractConnectionTask connection) throws DriverException {

        NetworkReader frame = connection.sourceNode;
        String ret = "";
        int value = frame.readInt();
        if (value <= 0) {
            return null;
        }
        // Lengths of 1 and 2 call connect() before the three varints are read; null is returned
        // only for lengths of zero or less.
        if (value < 3) {
            connection.connect();
        }
        long months = readVarint(frame);
        long days = readVarint(frame);
        ret += formatInterval (months, days, readVarint(frame));
        return ret;
    }



    // zig-zag encoded variable-length integer
    protected long readVarint(NetworkReader frame){
        long decoded = frame.readByte();
        if (decoded >= 0) {
            // A clear top bit means a one-byte value. Even n gives n/2 and odd n gives -(n+1)/2,
            // so 4 gives 2 and 3 gives -2.
            return (decoded & 0x1) == 0 ? decoded >> 1 : ~(decoded >> 1);
        }
        // Counts the leading one bits of the first byte, which give the number of bytes that
        // follow. 0xC1 has two, since ~0xC1 within an int is 0x3E with 26 leading zeros.
        int extraBytes = Integer.numberOfLeadingZeros((int) ~decoded) - 24;
        decoded &= 0xff;
        // Keeps only the bits below those leading ones, then appends each following byte. For
        // example, 0x81 0x2C gives 0x12C = 300.
        decoded = (decoded & (0xff >> extraBytes));
        for (int i = 0; i < extraBytes; ++i) {
            decoded = (decoded << 8) | (frame.readByte() & 0xff);
        }
        // Zig-zag decoding: 300 becomes 150, and 301 becomes -151.
        return (decoded >>> 1) ^ -(decoded & 1);
    }

    protected String formatInterval(long months, long days, long nanos) {

        // e.g. 1y2mo3d4h5m6s7ms8us9ns
        StringBuilder res = new StringBuilder();

        // One minus sign covers all parts, which are then printed as absolute values.
        if (months < 0 || days < 0 || nanos < 0) res.append('-');

        // Months become years plus leftover months, so 14 gives 1y2mo.
        months = appendUnit(res, Math.abs(months), MONTHS_PER_YEAR, "y");
        appendUnit(res, months, 1, "mo");
        appendUnit(res, Math.abs(days), 1 , "d");
        // Nanoseconds are split from hours down to nanoseconds, each step passing its remainder
        // on. So 3,723,000,000,005 gives 1h2m3s5ns, and all-zero input yields an empty string.
        if (nanos != 0) {
            nanos = appendUnit(res, Math.abs(nanos), NANOS_PER_HOUR, "h");
            nanos = appendUnit(res, nanos, NANOS_PER_MINUTE, "m");
            nanos = appendUnit(res, nanos, NANOS_PER_SECOND, "s");
            nanos = appendUnit(res, nanos, NANOS_PER_MILLI, "ms");
            nanos = appendUnit(res, nanos, 1000, "us");
            appendUnit(res, nanos, 1, "ns");
        }
        return res.toString();
    }

    protected long appendUnit(StringBuilder res, long value, long unit, String units) {
        // Zero, or a value below one unit, prints nothing and is passed on whole. Otherwise the
        // quotient and the unit name are appended and the remainder is returned.
        if (value == 0 || value < unit) {
            return value;
        }
        res.append(value / unit);
        res.append(units);
        return value % unit;
    }


}

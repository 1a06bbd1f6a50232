package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Reader;
import java.io.Writer;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class ClobImplTest {

    /** Characters kept in a StringBuilder. */
    static final class MemoryClob extends BaseClob {
        final StringBuilder text = new StringBuilder();

        MemoryClob(BaseExceptions exceptions) {
            super(exceptions);
        }

        @Override
        public int getChars(char[] buffer, int offset, long position, int count) {
            int start = (int) position - 1;
            int n = Math.max(0, Math.min(count, text.length() - start));
            text.getChars(start, start + n, buffer, offset);
            return n;
        }

        @Override
        public int setChars(long position, char[] source, int sourceOffset, int count) {
            int start = (int) position - 1;
            while (text.length() < start) {
                text.append(' ');
            }
            text.replace(start, Math.min(text.length(), start + count), new String(source, sourceOffset, count));
            return count;
        }

        @Override
        public long getLength() {
            return text.length();
        }

        @Override
        public void truncate(long length) {
            text.setLength((int) length);
        }

        @Override
        public void close() {
        }
    }

    @Test
    void writerReaderAndSearchWorkOnOneClob() throws Exception {
        BaseExceptions exceptions = new BaseExceptions();
        ClobImpl clob = new ClobImpl(new MemoryClob(exceptions), null, exceptions);
        try (Writer w = clob.setCharacterStream(1)) {
            w.write("hello clob world");
        }
        assertEquals(16, clob.length());
        assertEquals("clob", clob.getSubString(7, 4));
        assertEquals("world", clob.getSubString(12, 50));
        assertEquals(12, clob.position("world", 3));
        assertEquals(-1, clob.position("moon", 1));

        char[] buf = new char[5];
        try (Reader r = clob.getCharacterStream(7, 4)) {
            assertEquals(4, r.read(buf));
            assertEquals(-1, r.read());
        }
        assertEquals("clob", new String(buf, 0, 4));
        assertEquals('h', clob.getAsciiStream().read());

        clob.truncate(5);
        assertEquals("hello", clob.getSubString(1, 10));
    }

    @Test
    void freedClobAndBadPositionsAreErrors() throws Exception {
        BaseExceptions exceptions = new BaseExceptions();
        ClobImpl clob = new ClobImpl(new MemoryClob(exceptions), null, exceptions);
        assertEquals(6069, assertThrows(SQLException.class, () -> clob.getSubString(0, 1)).getErrorCode());
        clob.free();
        SQLException e = assertThrows(SQLException.class, clob::length);
        assertEquals(6009, e.getErrorCode());
        assertEquals("HY000", e.getSQLState());
    }
}

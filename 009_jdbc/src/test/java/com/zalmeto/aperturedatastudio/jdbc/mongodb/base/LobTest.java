package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Blob and Clob values held by the driver: 1-based positions, chunked reads, pattern search.
 */
class LobTest {
    private final BaseExceptions exceptions = new BaseExceptions(new BaseMessages(), true);

    private BufferedBlob blob(String text) throws SQLException {
        return new BufferedBlob(exceptions, new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    void blobSearchAndChunkedReadUseOneBasedPositions() throws SQLException {
        BufferedBlob blob = blob("abcabcabd");

        assertEquals(7, new SearchableBlob(blob, exceptions).findPattern("abd".getBytes(), 1));
        assertEquals(3, new SearchableBlob(blob, exceptions).findPattern("c".getBytes(), 2));
        assertEquals(-1, new SearchableBlob(blob, exceptions).findPattern("abx".getBytes(), 1));
        assertEquals(4, blob.findPattern("abc".getBytes(), 2));

        byte[] out = new byte[5];
        assertEquals(5, new ChunkedBlob(2, blob, exceptions).readBytes(out, 0, 3, 5));
        assertEquals("cabca", new String(out, StandardCharsets.US_ASCII));
    }

    @Test
    void clobKeepsCharsAndTruncates() throws SQLException {
        BufferedClob clob = new BufferedClob(exceptions, new StringReader("gr\u00fc\u00dfe gr\u00fc\u00dfe"));

        assertEquals(11, clob.getLength());
        assertEquals(7, clob.findPosition("gr\u00fc", 2));
        char[] chars = new char[3];
        assertEquals(3, new ChunkedClob(1, clob, exceptions).readChars(chars, 0, 3, 3));
        assertEquals("\u00fc\u00dfe", new String(chars));

        clob.truncate(5);
        assertEquals(5, clob.getLength());
    }

    @Test
    void searchOutsideIntRangeIsRejected() throws SQLException {
        SQLException e = assertThrows(SQLException.class,
                () -> new SearchableBlob(blob("abc"), exceptions).findPattern("a".getBytes(), Integer.MAX_VALUE + 1L));
        assertEquals(6068, e.getErrorCode());
    }
}

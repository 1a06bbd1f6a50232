package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

class FileStoreTest {

    @TempDir
    Path dir;

    private static byte[] write(FilePersistence store, String name, int size, int mode) throws Exception {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 'x');
        try (OutputStream out = store.openOutputStream(name, mode)) {
            out.write(data);
        }
        return data;
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    @Test
    void contentPastTheThresholdIsStoredCompressedAndReadBackPlain() throws Exception {
        FileStore store = FileStore.getInstance();
        String big = new File(dir.toFile(), "sub/big.map").getPath();
        String small = new File(dir.toFile(), "sub/small.map").getPath();
        store.createParentDirs(big);
        byte[] bigData = write(store, big, 10000, 100);
        byte[] smallData = write(store, small, 50, 100);

        byte[] raw = read(store.openRawInputStream(big));
        assertTrue(raw.length < bigData.length);
        assertEquals(0x1f, raw[0] & 0xff);
        assertEquals(0x8b, raw[1] & 0xff);
        assertArrayEquals(bigData, read(store.getInputStream(big)));
        assertArrayEquals(smallData, read(store.openRawInputStream(small)));
        assertArrayEquals(smallData, read(store.getInputStream(small)));
    }

    @Test
    void aRenameThatCannotBeDoneFails() throws Exception {
        FileStore store = FileStore.getInstance();
        String from = new File(dir.toFile(), "old.map").getPath();
        write(store, from, 10, 0);
        String to = new File(dir.toFile(), "missing/new.map").getPath();
        assertThrows(SqlException.class, () -> store.renameFile(from, to));
        assertTrue(store.exists(from));
    }
}

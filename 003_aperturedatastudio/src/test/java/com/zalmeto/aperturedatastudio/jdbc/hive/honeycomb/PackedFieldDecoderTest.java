package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** DIGEST-MD5 login: the delegation token's identifier and password. */
class PackedFieldDecoderTest {

    private static String token(byte[]... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] f : fields) {
            if (f.length < 128) {
                out.write(f.length);
            } else {
                out.write(-113); // one length byte follows
                out.write(f.length);
            }
            out.write(f, 0, f.length);
        }
        return Base64.getUrlEncoder().encodeToString(out.toByteArray());
    }

    @Test
    void identifierAndPasswordComeBackAsStandardBase64() throws Exception {
        byte[] id = new byte[200];
        Arrays.fill(id, (byte) 0xFB);
        byte[] pw = {1, 2, 3};
        PackedFieldDecoder d = new PackedFieldDecoder(token(id, pw, "HIVE_DELEGATION_TOKEN".getBytes(), "svc".getBytes()));
        assertEquals(Base64.getEncoder().encodeToString(id), d.getFirstAsBase64());
        assertArrayEquals("AQID".toCharArray(), d.getSecondAsBase64Chars());
    }

    @Test
    void truncatedTokenFails() {
        assertThrows(EOFException.class, () -> new PackedFieldDecoder(token("id".getBytes(), "pw".getBytes())));
    }
}

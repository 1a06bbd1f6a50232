package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.TestDatabase;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.CoreConnection;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * How CopyDataEncoder turns values into COPY data.
 */
class CopyDataEncoderTest {
  private static final byte Q = 127;

  private static CopyDataEncoder encoder(boolean compressed) throws Exception {
    return new CopyDataEncoder(new CoreConnection(TestDatabase.properties()), compressed);
  }

  @Test
  void plainTextIsWrittenAsUtf8AndControlCharactersAreQuoted() throws Exception {
    CopyDataEncoder encoder = encoder(false);
    encoder.writeUtf8("a\u20ac");
    encoder.writeUtf8("x\ny");
    encoder.writeUtf8("q\u007f");
    encoder.writeUtf8("\ud83d\ude00");
    assertArrayEquals(new byte[]{'a', (byte) 0xe2, (byte) 0x82, (byte) 0xac, Q, 'x', '\n', 'y', Q, Q, 'q', Q, Q, Q,
        (byte) 0xf0, (byte) 0x9f, (byte) 0x98, (byte) 0x80}, encoder.array());
  }

  @Test
  void longStringsAndStreamsAreQuotedWhole() throws Exception {
    CopyDataEncoder encoder = encoder(false);
    encoder.writeUtf8("z".repeat(101));
    encoder.writeStream(new StringReader("ab"));
    encoder.writeStream(new StringReader(""));
    byte[] expected = new byte[101 + 2 + 4];
    java.util.Arrays.fill(expected, (byte) 'z');
    expected[0] = Q;
    expected[102] = Q;
    System.arraycopy(new byte[]{Q, 'a', 'b', Q}, 0, expected, 103, 4);
    assertArrayEquals(expected, encoder.array());
  }

  @Test
  void aSurrogatePairAcrossTwoChunksOfAStreamIsOneCharacter() throws Exception {
    CopyDataEncoder encoder = encoder(false);
    String text = "a".repeat(7999) + "\ud83d\ude00";
    encoder.writeStream(new StringReader(text));
    byte[] bytes = encoder.array();
    assertEquals(text, new String(bytes, 1, bytes.length - 2, StandardCharsets.UTF_8));
  }

  @Test
  void bytesAreWrittenAsHexAndCompressionIsUndoneByGzip() throws Exception {
    CopyDataEncoder encoder = encoder(true);
    encoder.writeHex(new byte[]{0x0a, (byte) 0xff});
    encoder.writeAscii("ok");
    try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(encoder.array()))) {
      assertArrayEquals("\\x0affok".getBytes(), in.readAllBytes());
    }
  }
}

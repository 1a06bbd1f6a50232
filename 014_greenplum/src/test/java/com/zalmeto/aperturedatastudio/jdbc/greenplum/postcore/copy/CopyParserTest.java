package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copy;

import org.junit.jupiter.api.Test;

import java.text.ParseException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * How CopyParser rewrites the LOCALFILE option of a COPY statement.
 */
class CopyParserTest {

  @Test
  void theLocalFileOptionBecomesTheDirection() throws Exception {
    CopyParser.CopyCommand in = CopyParser.parse("COPY t FROM {LOCALFILE '/tmp/my file.csv'} CSV", false);
    assertEquals("COPY t FROM STDIN CSV", in.getSql());
    assertEquals("/tmp/my file.csv", in.getFileName());

    CopyParser.CopyCommand out = CopyParser.parse("copy t to {localfile \"out.txt\"}", false);
    assertEquals("copy t to STDOUT", out.getSql());
    assertEquals(CopyParser.STDOUT_TARGET, out.getDirection());
  }

  @Test
  void withoutTheOptionOnlyAnAllowedCopyFromPasses() throws Exception {
    CopyParser.CopyCommand from = CopyParser.parse("COPY t FROM STDIN", true);
    assertEquals("COPY t FROM STDIN", from.getSql());
    assertNull(from.getFileName());

    assertThrows(ParseException.class, () -> CopyParser.parse("COPY t FROM STDIN", false));
    assertThrows(ParseException.class, () -> CopyParser.parse("COPY t TO STDOUT", true));
  }
}

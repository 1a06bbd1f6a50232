package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Setting values may be given Base64-encoded, written as "base64:" followed by the encoded text.
 */
public final class ValueCodec {

  private static final String PREFIX = "base64:";

  private ValueCodec() {
  }

  public static boolean isEncoded(String value) {
    return value != null && value.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  public static String decode(String value) {
    return new String(Base64.getDecoder().decode(value.substring(PREFIX.length()).trim()), StandardCharsets.UTF_8);
  }

  /** Decodes an encoded value and returns any other value unchanged. */
  public static String decodeValue(String value) {
    return isEncoded(value) ? decode(value) : value;
  }
}

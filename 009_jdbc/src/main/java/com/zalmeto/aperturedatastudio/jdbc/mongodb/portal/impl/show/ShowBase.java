package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show;

import java.io.PrintStream;

/**
 * Base of the console displays: writes a text as a quoted JSON string.
 */
public abstract class ShowBase {

  /** The text in double quotes, with quote, backslash and control characters escaped. */
  protected static void printQuoted(PrintStream out, String text) {
    StringBuilder sb = new StringBuilder("\"");
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\t': sb.append("\\t"); break;
        default:
          if (c < 0x20) {
            sb.append(String.format("\\u%04x", (int) c));
          } else {
            sb.append(c);
          }
      }
    }
    out.print(sb.append('"'));
  }
}

package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.show;

/**
 * Human-readable elapsed times.
 */
public final class DurationFormatter {

  private DurationFormatter() {
  }

  /** 1234 gives "1.234 seconds"; 61000 gives "1 minutes 1.000 seconds". */
  public static String duration(long millis) {
    long minutes = millis / 60000;
    String seconds = String.format("%d.%03d seconds", (millis % 60000) / 1000, millis % 1000);
    return minutes > 0 ? minutes + " minutes " + seconds : seconds;
  }
}

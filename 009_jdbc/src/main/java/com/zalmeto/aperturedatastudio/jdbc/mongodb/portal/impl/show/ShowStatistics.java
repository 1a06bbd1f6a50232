package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show;

import java.io.PrintStream;

/**
 * The closing line of a displayed result: its row count and the time it took.
 */
public final class ShowStatistics {

  private ShowStatistics() {
  }

  public static void printElapsed(PrintStream out, long elapsedMillis, int rows) {
    out.println(rows + (rows == 1 ? " row" : " rows") + " (" + elapsedMillis + " ms)");
  }
}

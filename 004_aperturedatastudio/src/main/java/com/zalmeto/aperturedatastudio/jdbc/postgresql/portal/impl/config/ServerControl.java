package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.config;

/**
 * Pacing of the tools' output.
 */
public final class ServerControl {

  private ServerControl() {
  }

  /** Waits the given milliseconds; an interrupt ends the wait early and is kept. */
  public static void pause(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}

package com.zalmeto.aperturedatastudio.jdbc.db2.util;

import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The protocol trace: marks put into the trace of the bytes sent on a socket, at FINE level of
 * the logger of this class.
 */
public final class ProtocolTrace {

  private static final Logger LOG = Logger.getLogger(ProtocolTrace.class.getName());

  private ProtocolTrace() {
  }

  /** Marks the offset of the send buffer where the labelled piece (such as a packet) starts. */
  public static void markOffset(Socket socket, int offset, String label, boolean start) {
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine(socket + " @" + offset + (start ? " begin " : " end ") + label);
    }
  }

  /** Marks length bytes at offset whose content the trace must not show, with the text shown instead. */
  public static void maskedBytes(Socket socket, int offset, int length, String placeholder) {
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine(socket + " @" + offset + " [" + length + " bytes] " + placeholder);
    }
  }
}

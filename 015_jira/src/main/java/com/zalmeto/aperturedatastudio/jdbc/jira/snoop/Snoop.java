package com.zalmeto.aperturedatastudio.jdbc.jira.snoop;

import java.awt.GraphicsEnvironment;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Controller of the traffic snoop: wraps a connection's streams, and every byte written (tag 1)
 * or read (tag 2) through the wrappers is shown as a hex dump in a SnoopWindow (on stderr when
 * there is no display).
 */
public class Snoop {
  InputStream inputStream;
  OutputStream outputStream;
  private final SnoopWindow window;
  private final PrintStream console;
  private int lastTag;

  public Snoop(InputStream inputStream, OutputStream outputStream, PrintStream console) {
    this.inputStream = inputStream;
    this.outputStream = outputStream;
    this.console = console;
    this.window = GraphicsEnvironment.isHeadless() ? null : SnoopWindow.create(false);
  }

  public InputStream getInputStream() {
    return new SnoopInputStream(this);
  }

  public OutputStream getOutputStream() {
    return new SnoopOutputStream(this);
  }

  /** Called before a read: what was sent before it is complete, so its output is flushed. */
  synchronized void prepare() {
    if (lastTag == 1 && outputStream != null) {
      try {
        outputStream.flush();
      } catch (java.io.IOException e) {
        println("*** flush failed: " + e.getMessage());
      }
    }
  }

  synchronized void record(int tag, byte[] b, int off, int len) {
    if (tag != lastTag) {
      println(tag == 1 ? ">>> sent" : "<<< received");
      lastTag = tag;
    }
    for (int row = 0; row < len; row += 16) {
      StringBuilder hex = new StringBuilder(String.format("%08x  ", row));
      StringBuilder text = new StringBuilder();
      for (int i = row; i < row + 16; i++) {
        if (i < len) {
          int c = b[off + i] & 0xff;
          hex.append(String.format("%02x ", c));
          text.append(c >= 0x20 && c < 0x7f ? (char) c : '.');
        } else {
          hex.append("   ");
        }
      }
      println(hex.append(' ').append(text).toString());
    }
  }

  private void println(String line) {
    if (window != null) {
      window.println(line);
    } else if (console != null) {
      console.println(line);
    }
  }
}

/*
 * Samples the memory use of the current process once a second through the Windows tasklist command
 * and keeps the highest value seen. The thread idles while running is true and samples until
 * stopRequested is set. It then converts the peak from kilobytes to bytes, and stopAndGetPeak
 * joins the thread so the value it returns is the converted one.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;

public class MemoryMonitor extends Thread {
  private boolean stopRequested;
  private boolean running;
  private long peakMemory = 0L;

  public boolean startMonitor() {
    running = true;
    stopRequested = false;
    try {
      start();
      // The name is set only after start, so the thread is already running under its default name
      // when it is renamed.
      setName("memory-thread");
      return true;
    } catch (Exception e) {
      System.out.println("Couldn't start memory thread because of " + e);
      stopRequested = true;
      running = false;
      return false;
    }
  }

  @Override
  public void run() {
    final String processName = ManagementFactory.getRuntimeMXBean().getName();
    // The runtime name has the form pid@host, so the text before '@' is the process id.
    final String pid = processName.substring(0, processName.indexOf(64));

    // Sampling begins only once running is cleared, by reset or stopAndGetPeak. stopAndGetPeak
    // also sets stopRequested, so the do-while then takes a single sample.
    while (running) {
      RequestPaths.sleep(100L);
    }

    try {
      byte[] buffer = new byte[500];
      do {
        RequestPaths.sleep(1000L);
        long memory = queryMemoryKb(pid, buffer);
        if (memory > peakMemory) {
          peakMemory = memory;
        }
      } while (!stopRequested);
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }

    peakMemory *= 1024L;
  }

  /**
   * Reads the command output into the 500-byte buffer and parses the number at offset 65. It skips
   * leading spaces, ignores commas and stops at any other character or at offset 80, so "  12,345
   * K" there gives 12345.
   */
  private static long queryMemoryKb(String pid, byte[] buffer) throws IOException {
    String cmd = "tasklist /NH /FI \"PID eq " + pid + "\"";
    String[] args = new String[]{"cmd", "/c", cmd};
    Process process = Runtime.getRuntime().exec(args);
    int bytesRead = 0;
    InputStream stdout = process.getInputStream();
    while (true) {
      int count = stdout.read(buffer, bytesRead, buffer.length - bytesRead);
      if (count == -1) {
        break;
      }
      bytesRead += count;
    }

    // the memory column starts at offset 65; digits are read, commas skipped
    int idx = 65;
    while (buffer[idx] == 32) idx++;

    long memory = 0L;
    while (idx < 80) {
      if (buffer[idx] <= 57 && buffer[idx] >= 48) {
        memory = memory * 10L + (buffer[idx] - 48);
      } else if (buffer[idx] != 44) {
        break;
      }
      idx++;
    }

    return memory;
  }

  public void reset() {
    peakMemory = 0L;
    running = false;
  }

  public long stopAndGetPeak() {
    stopRequested = true;
    running = false;
    try {
      join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return peakMemory;
  }
}

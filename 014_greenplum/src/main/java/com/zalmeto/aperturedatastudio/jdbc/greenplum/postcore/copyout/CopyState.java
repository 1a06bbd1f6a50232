package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.ByteStore;
import com.zalmeto.aperturedatastudio.jdbc.greenplum.util.DriverException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * The CopyData ('d') message being built for a COPY connection. buffer holds byteCount bytes not
 * yet handed to a writer; lengthPos is the place of the message's length field: in buffer when
 * above 0, at store offset -lengthPos when below 0 (bytes already kept in dataStore), none when 0.
 */
public class CopyState {
  final CopyConnection connection;
  final OutputStream output;
  byte[] buffer;
  int byteCount;
  int lengthPos;
  ByteStore dataStore;
  long storedBytes;

  CopyState(CopyConnection connection) throws SQLException {
    this.connection = connection;
    try {
      this.output = connection.socket.getOutputStream();
    } catch (IOException e) {
      throw connection.exceptions.fromDriverException(new DriverException(e, 1018, e.getMessage()));
    }
    this.buffer = new byte[1024 * connection.bufferSizeKb];
    this.buffer[0] = 'd';
    this.lengthPos = 1;
    this.byteCount = 5;
  }

  /**
   * Writes the length of the pending message into its length field: the field and all bytes after
   * it, stored or in buffer.
   */
  void completeMessage() {
    if (lengthPos > 0) {
      putLength(byteCount - lengthPos, buffer, lengthPos);
    } else if (lengthPos < 0) {
      byte[] length = new byte[4];
      putLength((int) (storedBytes + byteCount + lengthPos), length, 0);
      dataStore.write(-lengthPos, length, 0, 4);
    }
    lengthPos = 0;
  }

  private static void putLength(int length, byte[] target, int at) {
    target[at] = (byte) (length >> 24);
    target[at + 1] = (byte) (length >> 16);
    target[at + 2] = (byte) (length >> 8);
    target[at + 3] = (byte) length;
  }
}

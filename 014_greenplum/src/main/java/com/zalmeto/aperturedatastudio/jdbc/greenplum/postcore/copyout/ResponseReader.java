package com.zalmeto.aperturedatastudio.jdbc.greenplum.postcore.copyout;

import java.sql.SQLException;

/**
 * Reads the server's answer to a finished COPY or command up to ReadyForQuery.
 */
public class ResponseReader {
  private final ProtocolStream stream;

  public ResponseReader(ProtocolStream stream) {
    this.stream = stream;
  }

  /**
   * Returns the row count of the CommandComplete tag, such as 3 for "COPY 3", or -1 if the
   * command reports none.
   */
  public long readRowCount() throws SQLException {
    long count = -1;
    byte type;
    while ((type = stream.readMessageType()) != 'Z') {
      if (type == 'C') {
        String tag = stream.readString();
        String last = tag.substring(tag.lastIndexOf(' ') + 1);
        count = last.chars().allMatch(Character::isDigit) && !last.isEmpty() ? Long.parseLong(last) : -1;
      }
    }
    return count;
  }
}

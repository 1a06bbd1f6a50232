package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.copy;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.ExtendedConnection;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.QueryStream;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * COPY TO STDOUT: the rows the server sends are written to the command's local file.
 */
public class CopyOutTask extends CopyTask {

  private OutputStream out;

  public CopyOutTask(ExtendedConnection connection, CopyParser.Command command) {
    super(connection, command);
  }

  @Override
  protected SQLException exchange(byte tag, QueryStream stream) throws SQLException {
    try {
      if (tag == 'H') {
        out = new BufferedOutputStream(new FileOutputStream(command.getFileName()));
      } else if (tag == 'd' && out != null) {
        out.write(stream.readRemaining());
      } else if (tag == 'c' && out != null) {
        out.close();
        out = null;
      }
      return null;
    } catch (IOException e) {
      if (out != null) {
        try {
          out.close();
        } catch (IOException ignored) {
        }
      }
      out = null;
      return new SQLException("Cannot write " + command.getFileName() + ": " + e.getMessage(), "58030", e);
    }
  }
}

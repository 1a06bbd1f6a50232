package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.copy;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.ExtendedConnection;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.Message;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.QueryStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * COPY FROM STDIN: on CopyInResponse the command's local file is sent; without a file the copy
 * fails.
 */
public class CopyInTask extends CopyTask {

  public CopyInTask(ExtendedConnection connection, CopyParser.Command command) {
    super(connection, command);
  }

  @Override
  protected SQLException exchange(byte tag, QueryStream stream) throws SQLException {
    if (tag != 'G') {
      return null;
    }
    if (command.getFileName() == null) {
      stream.newMessage('f').writeString("COPY FROM STDIN needs a file: {LOCALFILE 'path'}");
      stream.flushBatch(false);
      return null;
    }
    try (InputStream data = new FileInputStream(command.getFileName())) {
      byte[] chunk = new byte[CopyParser.BUFFER_SIZE];
      for (int n = data.read(chunk); n > 0; n = data.read(chunk)) {
        Message m = stream.newMessage('d');
        m.writeBytes(chunk, 0, n);
        stream.flushBatch(false);
      }
      stream.newMessage('c');
    } catch (IOException e) {
      stream.newMessage('f').writeString(e.getMessage());
    }
    stream.flushBatch(false);
    return null;
  }
}

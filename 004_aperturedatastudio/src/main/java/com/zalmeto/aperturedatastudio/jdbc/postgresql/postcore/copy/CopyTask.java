package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.copy;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.ExtendedConnection;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.QueryStream;

import java.sql.SQLException;

/**
 * A COPY run in the simple query flow: the command is sent, the data exchanged by the subclass,
 * and the row count read from the CommandComplete.
 */
public abstract class CopyTask {

  protected final ExtendedConnection connection;
  protected final CopyParser.Command command;
  private int rowCount;

  protected CopyTask(ExtendedConnection connection, CopyParser.Command command) {
    this.connection = connection;
    this.command = command;
  }

  public void run(QueryStream stream) throws SQLException {
    stream.newMessage('Q').writeString(getSql());
    stream.flush();
    SQLException error = null;
    for (byte tag = stream.readTag(); tag != 'Z'; tag = stream.readTag()) {
      if (tag == 'C') {
        rowCount = stream.readUpdateCount();
      } else if (tag == 'E') {
        SQLException serverError = stream.readError();
        error = error == null ? serverError : error;
      } else if (tag == 'N') {
        stream.readNotice();
      } else {
        SQLException failure = exchange(tag, stream);
        error = error == null ? failure : error;
      }
    }
    if (error != null) {
      throw error;
    }
  }

  /** The COPY command sent. */
  protected String getSql() {
    return command.getSql();
  }

  /** Handles a message of the copy; an error of the client side is returned, the copy goes on to its end. */
  protected abstract SQLException exchange(byte tag, QueryStream stream) throws SQLException;

  public int getRowCount() {
    return rowCount;
  }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.isql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.show.ColumnTypes;

import java.io.PrintStream;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The output side of the interactive SQL console: messages, warnings, errors and result sets.
 */
class IsqlConsole {

  private final PrintStream output;

  IsqlConsole(PrintStream output) {
    this.output = output;
  }

  PrintStream getOutput() {
    return output;
  }

  /** Writes the message, ending the line when newLine is set. */
  void printMessage(String message, boolean newLine) {
    if (newLine) {
      output.println(message);
    } else {
      output.print(message);
    }
    output.flush();
  }

  void printWarning(String message, boolean newLine) {
    printMessage("Warning: " + message, newLine);
  }

  /** Writes each exception of the chain with its SQL state and code, and the stack trace when asked. */
  void printError(SQLException error, boolean withStackTrace) {
    for (SQLException e = error; e != null; e = e.getNextException()) {
      output.println("Error [" + e.getSQLState() + "] (" + e.getErrorCode() + "): " + e.getMessage());
      if (withStackTrace) {
        e.printStackTrace(output);
      }
    }
    output.flush();
  }

  /** Labels, a rule, then the rows. */
  void printResultSet(ResultSet rs) throws SQLException {
    ColumnTypes.showGrid(output, rs, true);
    output.flush();
  }
}

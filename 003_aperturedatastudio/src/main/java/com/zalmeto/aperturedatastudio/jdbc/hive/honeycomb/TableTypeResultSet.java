/*
 * Serves rows for a table-listing request against a Hive server and maps them into the JDBC
 * getTables layout. The first next sends the request through the statement's Server2Operation and
 * treats a false reply or an error as an empty result; otherwise it binds the statement's result
 * set and advances it. getValue passes schema and name through, reports a null catalog, renames
 * two Hive table kinds to JDBC table types and turns empty remarks into null, writing derived
 * values into one reused string cell.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.SessionHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.Server2Operation;

import java.sql.SQLException;

public class TableTypeResultSet extends HiveResultSet {

  private static String footprint = "$Revision$";
  CommandHandler stringCell;
  /**
   * True from attach until the server request succeeds, so the request is sent only on the first
   * next.
   */
  boolean pendingOpen;
  MetadataArgs requestState;

  TableTypeResultSet(MetadataArgs requestState) {
    this.requestState = requestState;
  }

  /**
   * Binds to the statement's connection and server handle and sets pendingOpen; the session
   * handler must be a HoneycombStatement.
   */
  @Override
  public void attach(SessionHandler sessionHandler) {
    super.attach(sessionHandler);
    HoneycombStatement stmt = (HoneycombStatement) sessionHandler;
    sessionId = stmt.connection;
    queryHandle = stmt.handler;
    setFetchSize(stmt.fetchSize);
    stmt.statementType = 2;
    pendingOpen = true;
    stringCell = sessionHandler.hiveConnection.newStringCell();
    type = 4;
  }

  @Override
  public CommandHandler getValue(int columnIndex, int sqlType)
      throws SQLException {
    CommandHandler cell;
    switch (columnIndex) {
      case 1: // TABLE_CAT
        stringCell.setNull();
        return stringCell;
      case 2: // TABLE_SCHEM
      case 3: // TABLE_NAME
        cell = super.getValue(columnIndex, sqlType);
        return cell;
      case 4: // TABLE_TYPE
        cell = super.getValue(columnIndex, sqlType);
        String tableType = cell.getString(-1, exceptions);
        // Hive's INDEX_TABLE is reported as "SYSTEM TABLE" and VIRTUAL_VIEW as "VIEW"; any other
        // type name is returned as the server sent it.
        if (tableType.equals("INDEX_TABLE")) {
          stringCell.setString("SYSTEM TABLE");
          return stringCell;
        }
        if (tableType.equals("VIRTUAL_VIEW")) {
          stringCell.setString("VIEW");
          return stringCell;
        }
        return cell;
      case 5: // REMARKS
        cell = super.getValue(columnIndex, sqlType);
        String s = cell.getString(-1, exceptions);
        // Null or empty remarks become SQL NULL in the shared cell.
        if (s == null || s.length() == 0) {
          stringCell.setNull();
          return stringCell;
        }
        return cell;
    }
    // Columns above 5 are reported as null.
    stringCell.setNull();
    return stringCell;
  }

  @Override
  public boolean next(int bypassFetch) throws SQLException {
    if (exhausted)
      return false;
    // An empty string in argument 1 is removed before the request is sent.
    if ("".equals((String) requestState.getArg(1)))
      requestState.clearArg(1);
    if (pendingOpen) {
      boolean execute = false;
      try {
        execute = ((Server2Operation) queryHandle).getTables(requestState);
      } catch (SQLException sqlx) {
        // a failed request is treated as an empty result
      }
      if (!execute) {
        exhausted = true;
        return false;
      }
      // The statement's result set is read only after finishExecute, and clearing pendingOpen
      // stops later calls from sending the request again.
      queryHandle.finishExecute();
      result = ((HoneycombStatement) statement).resultSet;
      pendingOpen = false;
    }
    return super.next(bypassFetch);
  }

  @Override
  public void close() throws SQLException {
    // Closing only marks the result set exhausted, so any later next returns false.
    if (exhausted)
      return;
    exhausted = true;
  }

}

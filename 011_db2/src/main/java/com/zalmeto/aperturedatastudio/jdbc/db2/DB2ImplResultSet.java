package com.zalmeto.aperturedatastudio.jdbc.db2;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ResultCursor;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.CursorReader;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaStatementRequest;
import com.zalmeto.aperturedatastudio.jdbc.db2.drda.PackageIdentifier;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ConnectionEvent;

import java.sql.SQLException;

/**
 * The rows of one result set of a reply: its DSSs are copied into a buffer, and a CursorReader
 * reads the rows from it (and fetches more from the server's cursor) with the column descriptors
 * of the request that described the query.
 */
public class DB2ImplResultSet extends ResultCursor implements ConnectionEvent {
  public CursorReader cursor;
  public DB2ImplStatement statement;
  private final DB2ImplConnection implConn;
  private final DrdaConnection drda;
  /** The whole result set was in the reply: no further rows are fetched from the server. */
  public boolean complete;

  /** The result set a cursor reader continues, or that a request reads. */
  public DB2ImplResultSet(DrdaRequest request, DB2ImplStatement statement) throws SQLException {
    this.implConn = request.implConn;
    this.drda = request.connectionState;
    this.statement = statement;
    this.client = implConn;
    this.dataFactory = implConn;
    if (request instanceof CursorReader)
      this.cursor = (CursorReader) request;
  }

  /** A result set of the statement request's reply. */
  public DB2ImplResultSet(DrdaStatementRequest request, DrdaConnection drda) throws SQLException {
    this.implConn = request.implConn;
    this.drda = drda;
    this.statement = request.statement;
    this.client = implConn;
    this.dataFactory = implConn;
  }

  /**
   * Reads the rows from position of data, the copied DSSs of this result set, described by the
   * columns of descriptor; the section of pkg holds the server's cursor; done when the data holds
   * the whole result set.
   */
  public void initialize(BinaryBuffer data, int position, DrdaRequest descriptor, PackageIdentifier pkg,
      boolean done) throws SQLException {
    cursor = new CursorReader(implConn, drda, drda.createState(true, data, position), descriptor.writer, pkg,
        implConn.cursorReuseEnabled);
    cursor.columns = descriptor.columns;
    complete = done;
    currentRow = 0;
    rowCount = -1;
  }

  public void setStatement(DB2ImplStatement statement) {
    this.statement = statement;
  }

  /** Moves to the next row; false after the last. */
  @Override
  public boolean next() throws SQLException {
    if (!cursor.fetchNext(implConn.warnings))
      return false;
    currentRow++;
    return true;
  }

  @Override
  public int getColumnCount() {
    return cursor.columns == null ? 0 : cursor.columns.length;
  }

  @Override
  public BaseData getData(int columnIndex, int index) throws SQLException {
    return cursor.getColumnAccessor(columnIndex, implConn.warnings);
  }

  /** Asks the server to close the cursor with the next request. */
  @Override
  public void close() throws SQLException {
    if (cursor != null)
      cursor.setCloseRequested(true);
    reset();
  }
}

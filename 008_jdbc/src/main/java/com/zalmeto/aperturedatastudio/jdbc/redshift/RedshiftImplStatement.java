package com.zalmeto.aperturedatastudio.jdbc.redshift;

import com.zalmeto.aperturedatastudio.jdbc.redshift.base.ParsedQuery;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.PostgresStatement;
import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.wp.FrontendMessage;

import java.sql.SQLException;

public class RedshiftImplStatement extends PostgresStatement {

  /**
   * Set by setMaxRows when the limit changes; cleared only in closeCursor after the wrapped
   * statement is closed.
   */
  protected boolean maxRowsChanged;

  protected RedshiftImplStatement(BaseConnection connection)
  {
    super(connection);
    maxRowsChanged = false;
  }

  @Override
  protected boolean tryS3Copy() throws SQLException
  {
    // A new helper is built on each attempt, so the S3 properties are read again every time.
    RedshiftAmazonS3 s3 = new RedshiftAmazonS3((RedshiftImplConnection)connection);

    if (s3.isConfigured())
    {
      updateCounts = s3.bulkLoad(messageWriter, parsedSql, rowBatch);
      return true;
    }

    return false;
  }

  /**
   * Wraps a SELECT query in a LIMIT clause when a maximum row count is set.
   */
  @Override
  public String wrapWithRowLimit(String query)
  {
    // Only type 1 queries with no LIMIT of their own are wrapped. With maxRows 50, "SELECT a FROM
    // t" becomes "SELECT * FROM (SELECT a FROM t) AS __DDTEK_LIMIT_WRAPPER LIMIT 50".
    if ((maxRows > 0) && (parsedSql.getType() == 1) && !parsedSql.hasLimitClause())
    {
      StringBuilder sb = new StringBuilder();
      sb.append("SELECT * FROM (").append(query).append(") AS __DDTEK_LIMIT_WRAPPER LIMIT ").append(maxRows);

      return super.wrapWithRowLimit(sb.toString());
    }
    return super.wrapWithRowLimit(query);
  }

  @Override
  public void setMaxRows(int max) throws SQLException
  {
    // Setting the same value again does not mark a change.
    if (max != maxRows)
    {
      maxRowsChanged = true;
    }
    super.setMaxRows(max);
  }

  /**
   * Closes the current cursor and prepares a new statement when the maximum row count has changed.
   */
  @Override
  protected FrontendMessage buildParseMessage(String sql, ParsedQuery pQuery) throws SQLException
  {
    // After a limit change, the old prepared statement is closed through the unnamed statement
    // first, then the SQL is parsed again under a new name.
    if (needsRowLimitWrap())
    {
      // Build a CLOSE PS unnamed statement.
      FrontendMessage msg = messageWriter.startMessage('P');

      msg.writeString(""); // NULL.
      msg.writeString(buildCloseSql(statementName));
      msg.writeShort(0);
      msg.nextMessage('B'); // Binding
      msg.writeString("");      // NULL
      msg.writeString("");      // NULL
      msg.writeShort(0);    // No of parameter groups
      msg.writeShort(0);    // No of parameters
      msg.writeShort(0);    // No of result columns
      msg.nextMessage('E'); // Executing
      msg.writeString("");  // NULL.
      msg.writeInt(0);  // Rows

      // A fresh id keeps the new parse from reusing the name just closed; the portal shares this
      // name.
      statementName = "PS" + connection.nextStatementId();
      String sPortal = statementName;

      // Store statement name, note that it is the same as the cursor for later closure.
      msg.nextMessage('P'); // Parse message
      msg.writeString(statementName);
      msg.writeString(getPreparedSql());
      msg.writeShort(0); // Associated data type OIDs.

      msg.nextMessage('D'); // Describe message
      msg.writeByte((byte)'S');
      msg.writeString(statementName);
      msg.nextMessage('B');
      return completeParseMessage(sPortal, pQuery, msg);
    }
    return super.buildParseMessage(sql, pQuery);
  }

  private boolean needsRowLimitWrap()
  {
    return maxRowsChanged && cursorEnabled && (parsedSql.getType() == 1)
      && !parsedSql.hasLimitClause();

  }

  @Override
  public void closeCursor() throws SQLException
  {
    super.closeCursor();
    // Runs only while the limit change is still pending, and clears it so that later cursors go
    // the normal way.
    if (needsRowLimitWrap())
    {

      closeStatement(cursorStatementName);
      maxRowsChanged = false;
    }
  }
}

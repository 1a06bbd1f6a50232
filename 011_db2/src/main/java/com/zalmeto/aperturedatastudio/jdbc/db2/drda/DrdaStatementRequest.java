/*
 * Builds the DRDA request chains that run a statement, an execute-immediate or a set statement,
 * and reads the execute replies. Each write method nests code points inside DSSs through the
 * writer's begin and end calls. It may open with a sync-control DSS at level 1 under XA
 * autocommit, and may close with a commit or sync-control DSS when chainCommit, autoCommit and
 * cursorReuse hold. processReply stores one PackageIdentifier per announced result, then on 0x2205
 * readResultSets builds the result sets in that order. During block fetch it fills rowStatus one
 * row at a time. On write failure the writer is reset and the error rethrown.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplResultSet;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplResultSetDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.db2.DB2ImplStatement;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BatchExecutionException;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ParameterRow;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.ReplyContext;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.BinaryBuffer;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.DrdaException;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.ParameterList;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;

public class DrdaStatementRequest extends DrdaRequest
{
  private static String footprint = "$Revision$";
  /** Result sets counted in the current reply, and what the reply said of them. */
  int resultCount;
  /**
   * All three flags are set to true together when a 0x2205 reply is processed.
   */
  public boolean resultsReady, cursorOpen, multipleResults;


  /**
   * The SQL text sent with the execute request
   */
  public String sqlText;

  /**
   * Use block fetching
   */
  public boolean blockFetch;

  /**
   * Skip the next row returned by the server
   */
  public boolean skipNextRow;

  /**
   * There are no more rows expected
   */
  public boolean endOfData;

  /**
   * An array to hold the completion status of each row of data
   */
  public int[] rowStatus;

  /**
   * Current location in the row status array
   */
  public int rowStatusIndex;

  /**
   * The number of rows marked as failed
   */
  public int warningCount;

  /**
   * The package section used for immediate and set statements
   */
  public PackageIdentifier sectionPackage;

  /**
   * The type of this statement
   */
  public short statementType;

  // written after the descriptor of a batch
  private static final byte[] prologBytes = {(byte) 0x06, (byte) 0x71, (byte)
      0xf4, (byte) 0xe4, (byte) 0x00, (byte) 0x00};

  /**
   * Constructor.
   *
   * @param connection the connection
   * @param drdaConnection the DRDA connection state
   * @param reader the reader
   * @param writer the writer
   * @param statement the statement
   * @param sectionIdentifer the section
   * @param isLocal the local flag
   */
  public DrdaStatementRequest(DB2ImplConnection connection, DrdaConnection drdaConnection,
      DrdaBuffer reader, DrdaWriter writer, DB2ImplStatement statement, PackageIdentifier sectionIdentifer,
      boolean isLocal)
  {
    super(connection, drdaConnection, reader, writer, sectionIdentifer, isLocal);
    // The statement is used three ways: the batch loop sets its currentParameters, 0x2205 asks it
    // for the primary result count, and readResultSets reads its metaDataKind and attaches it to
    // each result set.
    this.statement = statement;
  }

  /**
   * Reset state for a new command.
   */
  @Override
  public final void clearState() throws SQLException
  {
    super.clearState();
    blockFetch = false;
    deferResults = false;
    skipResults = false;
    // endOfData starts as true, and blockFetch starts as false, so the write paths that test
    // blockFetch && !endOfData pick the unchained options until a caller changes these fields.
    endOfData = true;
    rowStatus = null;
    rowStatusIndex = 0;
    warningCount = 0;
  }


  /**
   * Translate the JDBC execute message to DDM and write it to the output
   * buffer.
   *
   * @param statementLevel the current statement level
   * @param useBatch       true if this is a batch execute
   * @param parameters the parameter rows of a batch
   */
  public final void writeExecute(int statementLevel, boolean useBatch,
      ParameterList parameters)
      throws SQLException
  {

    // count stays 1 unless a batch reads parameters.size(). The catch block uses it to size the
    // array of failed states, so a failure in a single execute reports one row.
    int count = 1;
    try
    {

      int statementStart, table;
      // sectionExists decides whether a second DSS follows that carries the descriptor and row
      // values. It also decides the options of the command DSS and the flags written by
      // writePackage.
      boolean
          sectionExists = useBatch || (parameterRow != null && lastIndex > 0);

      // write the command
      int mark;

      // Under XA autocommit at level 1, a sync-control request goes first. Starting from 1, the
      // pre-increment makes the level 2, the DSS is written at 2, and the post-increment leaves 3
      // for the command. Each parameter is a 2-byte length, a 2-byte code point and a value:
      // 0x0005 is 4 + 1 byte, and 0x0008 is 4 + a 4-byte int.
      if (statementLevel == 1 && implConn.xaActive && implConn.autoCommit
          && implConn.drdaConnection.syncCtlSupported)
      {
        statementLevel++;
        statementStart = writer.beginDss((short) 1, (short) 0x40, statementLevel++);
        mark = writer.beginCodePoint((short) 0x1055);
        writer.writeShort(0x0005);
        writer.writeShort((int) 0x1187);
        writer.writeByte(0x09);
        writer.writeShort(0x0008);
        writer.writeShort((int) 0x1801);
        writer.writeInt(-1);
        writer.writeShort(0x0008);
        writer.writeShort((int) 0x1903);
        writer.writeInt(0);
        writer.endCodePoint(mark);
        writer.endDss(statementStart);
      }
      int position = 0;

      // The command DSS gets 0x50 when the data DSS follows it, 0x40 when only the trailing commit
      // will follow, and 0 when nothing follows.
      if (sectionExists)
      {
        statementStart = writer.beginDss((short) 1, (short) 0x50,
            statementLevel);
      }
      else
      {
        // This test is the same as the one at the end that decides whether a commit request is
        // chained, so the two must change together.
        if (implConn.chainCommit && implConn.autoCommit && cursorReuse
            && !isLocal)
        {
          statementStart = writer.beginDss((short) 1, (short) 0x40,
              statementLevel);
        }
        else
        {
          statementStart = writer.beginDss((short) 1, (short) 0,
              statementLevel);
        }
      }

      // Command 0x200b wraps the package descriptor and the execute parameters. The descriptor is
      // written from packageDescriptor and sectionExists.
      table = writer.beginCodePoint((short) 0x200b);
      writer.writePackage(packageDescriptor, isLocal,
          sectionExists);

      writer.writeShort(0x0005);
      writer.writeShort((int) 0x2111);
      // The 1-byte value of parameter 0x2111 is 241 only when there is a data section and the
      // request is local; in every other case it is 240.
      if (sectionExists && isLocal)
      {
        writer.writeByte(241);
      }
      else
      {
        writer.writeByte(240);
      }

      if (isLocal)
      {
        // Local execution sends the SQL text unless the connection has skipStatementText set, then
        // sends four more fixed parameters.
        if (!connectionState.skipStatementText)
        {
          mark = writer.beginCodePoint((short) 0x2138);
          writer.writeString(sqlText);
          writer.endCodePoint(mark);
        }
        writer.writeShort(0x0005);
        writer.writeShort((int) 0x2105);
        writer.writeByte(241);
        writer.writeShort(0x0008);
        writer.writeShort((int) 0x2114);
        if (connectionState.protocolVersion < 0x0007)
        {
          writer.writeInt(0x7FFF);
        }
        else
        {
          writer.writeInt(0x7FFF);
        }
        writer.writeShort(0x0006);
        writer.writeShort((int) 0x2140);
        writer.writeShort(0xFFFF);
        writer.writeShort(0x0005);
        writer.writeShort((int) 0x2142);
        writer.writeByte(224);
      }

      if (useBatch)
      {
        // A batch adds the row count as the 4-byte value of 0x213a and a 1-byte flag 0x2159 = 1,
        // so a list of 5 rows writes 00 08 21 3a 00 00 00 05.
        count = parameters.size();
        writer.writeShort(0x0008);
        writer.writeShort((int) 0x213a);
        writer.writeInt(count);
        writer.writeShort(0x0005);
        writer.writeShort((int) 0x2159);
        writer.writeByte(1);
      }
      // Code points are closed innermost first, and each before the DSS that holds it.
      writer.endCodePoint(table);
      writer.endDss(statementStart);

      if (sectionExists)
      {
        int dup = 0;
        int ldup = 3;

        // use an extended length field of 4 instead of 3
        if (connectionState.extendedLength)
        {
          ldup = 4;
        }

        if (implConn.chainCommit && implConn.autoCommit && cursorReuse
            && !isLocal)
        {
          statementStart = writer.beginDss((short) ldup, (short) 0x40,
              statementLevel);
        }
        else
        {
          // Without chained commit, the data DSS is chained with 0x40 only while block fetching
          // with more rows expected. Otherwise it ends the chain with 0.
          if (blockFetch && !endOfData)
          {
            statementStart = writer.beginDss((short) ldup, (short) 0x40,
                statementLevel);
          }
          else
          {
            statementStart = writer.beginDss((short) ldup, (short) 0, statementLevel);
          }
        }

        // Data object 0x2412 holds the column descriptor 0x0010, written by
        // writeExecuteParameters, and then the row data 0x147a.
        table = writer.beginCodePoint((short) 0x2412);

        mark = writer.beginCodePoint((short) 0x0010);
        writeExecuteParameters();

        if (useBatch)
        {
          writer.writeBytes(prologBytes);
        }
        writer.endCodePoint(mark);
        mark = writer.beginCodePoint((short) 0x147a);
        // For a batch each ParameterRow is made current on the statement and on this request
        // before its values are written, so rows go out in list order. With skipResults, or
        // without a batch, only the current row is written once.
        if (!skipResults && useBatch)
        {
          for (int i = 0; i < count; i++)
          {
            statement.currentParameters = (ParameterRow) parameters.get(i);
            setParameterRow((ParameterRow) parameters.get(i));
            writeRowValues();
          }
        }
        else
        {
          writeRowValues();
        }

        writer.endCodePoint(mark);
        writer.endCodePoint(table);

        // Values that did not fit inline are queued in pendingColumns and sent as separate DSSs
        // after this one.
        boolean moreData = pendingColumns != null && pendingColumns.size() > 0;

        // The data DSS was begun with the end-of-chain options. Once columns are known to be
        // queued, its header is rewritten in place with 0x50, because the queued value DSSs follow
        // it.
        if (moreData)
        {
          writer.writeAtPosition(statementStart, (short) ldup, (short) 0x50,
              statementLevel);
        }
        if (connectionState.extendedLength)
        {
          writer.endDss(statementStart);
        }
        else
        {
          writer.endDss(statementStart);
        }

        if (moreData)
        {
          // Empties pendingColumns, so a later execute does not send them again.
          writeParameters(statementLevel);
        }

      }

      // The trailing commit or sync-control DSS goes out at the next level after the execute.
      statementLevel++;

      if (implConn.chainCommit && implConn.autoCommit && cursorReuse && !isLocal)
      {
        // Under XA with sync control a sync-control request with 0x03 is chained in place of a
        // commit. Otherwise an empty commit 0x200e is sent, and the commit is recorded in
        // transactionState and commitCount as soon as it is written, before any reply.
        if (implConn.xaActive && implConn.drdaConnection.syncCtlSupported)
        {
          // sync control request
          statementStart = writer.beginDss((short) 1, (short) 0, statementLevel);
          table = writer.beginCodePoint((short) 0x1055);
          writer.writeShort(0x0005);
          writer.writeShort((int) 0x1187);
          writer.writeByte(0x03);
          writer.writeShort(0x0008);
          writer.writeShort((int) 0x1801);
          writer.writeInt(-1);
          writer.writeShort(0x0008);
          writer.writeShort((int) 0x1903);
          writer.writeInt(0x10000000);
          writer.endCodePoint(table);
          writer.endDss(statementStart);
        }
        else
        {
          // commit request
          statementStart = writer.beginDss((short) 1, (short) 0, statementLevel);
          table = writer.beginCodePoint((short) 0x200e);
          writer.endCodePoint(table);
          writer.endDss(statementStart);
          connectionState.transactionState.markCommit();
          connectionState.implConn.commitCount++;
        }
      }
    }
    catch (Exception e)
    {
      // try to reset the writer in case we can still use the connection
      try
      {
        writer.reset();
      }
      catch (DrdaException de)
      {
      }

      // rethrow the appropriate exception
      if (e instanceof DrdaException)
      {
        // Protocol errors are turned into SQLExceptions through the connection's exception
        // factory.
        throw connectionState.exceptions.wrap(e);
      }

      // While block fetching with no status array yet, the error is raised as a batch failure with
      // one EXECUTE_FAILED per row, so a 3-row batch reports [FAILED, FAILED, FAILED].
      if (blockFetch && rowStatus == null)
      {
        // report every row of the batch as failed
        int[] states = new int[count];
        Arrays.fill(states, Statement.EXECUTE_FAILED);
        throw new BatchExecutionException((SQLException) e, states);
      }
      else
      {
        throw (SQLException) e;
      }
    }
  }

  /**
   * Sends each queued column value as its own DSS, through the value's data type. Every value but
   * the last gets 0x50, because another DSS follows it. The last one gets 0x40 or 0 under the same
   * chaining rules as the data DSS: three queued columns give 0x50, 0x50, then 0x40 or 0.
   */
  private void writeParameters(int statementLevel)
      throws SQLException, DrdaException
  {
    // Loop through the columns and write the data.
    boolean normalSize;
    for (int i = 0; i < pendingColumns.size(); i++)
    {
      normalSize = i == pendingColumns.size() - 1;
      ColumnDescriptor column = pendingColumns.get(i);

      int options;
      if (implConn.chainCommit && implConn.autoCommit && cursorReuse
          && !isLocal)
      {
        if (normalSize)
        {
          options = 0x40;
        }
        else
        {
          options = 0x50;
        }

      }
      else
      {
        if (normalSize)
        {
          if (blockFetch && !endOfData)
          {
            options = 0x40;
          }
          else
          {
            options = 0;
          }
        }
        else
        {
          options = 0x50;
        }
      }

      column.dataType.writeValueWithLength(this, writer, column, column.holder,
          (short) options, statementLevel);
    }
    // The queue is emptied after all values are written.
    pendingColumns.clear();
  }


  /**
   * Write an execute immediate request for the SQL statement to the output buffer.
   *
   * @param sql            the SQL statement
   * @param statementLevel the current statement level
   */
  public final void writeExecuteImmediate(String sql, int statementLevel)
      throws SQLException
  {
    try
    {

      int modDup = 0x0;
      int ldup, ddup;
      // The level is raised before the test, so the sync-control prefix is sent only when the
      // caller passes 0.
      statementLevel++;
      if (statementLevel == 1 && implConn.xaActive && implConn.autoCommit
          && implConn.drdaConnection.syncCtlSupported)
      {
        ddup = writer.beginDss((short) 1, (short) 0x40, statementLevel++);
        modDup = writer.beginCodePoint((short) 0x1055);
        writer.writeShort(0x0005);
        writer.writeShort((int) 0x1187);
        writer.writeByte(0x09);
        writer.writeShort(0x0008);
        writer.writeShort((int) 0x1801);
        writer.writeInt(-1);
        writer.writeShort(0x0008);
        writer.writeShort((int) 0x1903);
        writer.writeInt(0);
        writer.endCodePoint(modDup);
        writer.endDss(ddup);
      }

      // Command 0x200a names sectionPackage and sets 0x2105 to 241. Its DSS uses 0x50 because the
      // SQL text DSS follows it.
      ddup = writer.beginDss((short) 1, (short) 0x50, statementLevel);
      modDup = writer.beginCodePoint((short) 0x200a);
      writer.writePackage(sectionPackage, false, false);
      writer.writeShort(0x0005);
      writer.writeShort((int) 0x2105);
      writer.writeByte(241);
      writer.endCodePoint(modDup);
      writer.endDss(ddup);

      int dup = 0;
      ldup = 3;
      if (connectionState.extendedLength)
      {
        ldup = 4;
      }
      // Unlike writeExecute this test does not check isLocal. When the chain continues, the level
      // is raised so the trailing commit goes out at the next level.
      if (implConn.chainCommit && implConn.autoCommit && cursorReuse)
      {
        ddup = writer.beginDss((short) ldup, (short) 0x40, statementLevel);
        statementLevel++;
      }
      else if (blockFetch && !endOfData)
      {
        ddup = writer.beginDss((short) ldup, (short) 0x40, statementLevel);
        statementLevel++;
      }
      else
      {
        ddup = writer.beginDss((short) ldup, (short) 0, statementLevel);
      }

      modDup = writer.beginCodePoint((short) 0x2414);
      // From protocol version 7 on, the text is framed as a 0 byte, an int-length string in the
      // single-byte converter, and a 255 byte. Older versions send the converted string followed
      // by two zero bytes.
      if (connectionState.protocolVersion >= 7)
      {
        writer.writeByte(0);
        writer.writeIntLengthStringWith(sql, connectionState.sbcsConverter);
        writer.writeByte(255);
      }
      else
      {
        writer.writeConvertedString(sql, connectionState.sbcsConverter);
        writer.writeShort(0);
      }

      writer.endCodePoint(modDup);

      if (connectionState.extendedLength)
      {
        writer.endDss(ddup);
      }
      else
      {
        writer.endDss(ddup);
      }

      if (implConn.chainCommit && implConn.autoCommit && cursorReuse)
      {
        if (implConn.xaActive && implConn.drdaConnection.syncCtlSupported)
        {
          // sync control request
          ddup = writer.beginDss((short) 0x01, (short) 0x00, statementLevel);
          modDup = writer.beginCodePoint((short) 0x1055);
          writer.writeShort(0x0005);
          writer.writeShort((int) 0x1187);
          writer.writeByte(0x03);
          writer.writeShort(0x0008);
          writer.writeShort((int) 0x1801);
          writer.writeInt(-1);
          writer.writeShort(0x0008);
          writer.writeShort((int) 0x1903);
          writer.writeInt(0x10000000);
          writer.endCodePoint(modDup);
          writer.endDss(ddup);
        }
        else
        {

          // commit request
          ddup = writer.beginDss((short) 0x01, (short) 0x00, statementLevel);
          modDup = writer.beginCodePoint((short) 0x200e);
          writer.endCodePoint(modDup);
          writer.endDss(ddup);
          connectionState.transactionState.markCommit();
          connectionState.implConn.commitCount++;
        }
      }
    }
    catch (Exception e)
    {
      // try to reset the writer in case we can still use the connection
      try
      {
        writer.reset();
      }
      catch (DrdaException de)
      {
      }

      // rethrow the appropriate exception
      if (e instanceof DrdaException)
      {
        throw connectionState.exceptions.wrap(e);
      }

      throw (SQLException) e;
    }
  }

  /**
   * Write a set statement request for the SQL statement to the output buffer.
   *
   * @param sql            the SQL statement
   * @param statementLevel the current statement level
   */
  public final void writeExecuteSet(String sql, int statementLevel)
      throws SQLException
  {
    try
    {

      int table, ddup, modDup;
      statementLevel++;
      // This prefix test checks xaActive and autoCommit but not syncCtlSupported, unlike the test
      // in the other two write methods.
      if (statementLevel == 1 && implConn.xaActive && implConn.autoCommit)
      {
        ddup = writer.beginDss((short) 1, (short) 0x40, statementLevel++);
        table = writer.beginCodePoint((short) 0x1055);
        writer.writeShort(0x0005);
        writer.writeShort((int) 0x1187);
        writer.writeByte(0x09);
        writer.writeShort(0x0008);
        writer.writeShort((int) 0x1801);
        writer.writeInt(-1);
        writer.writeShort(0x0008);
        writer.writeShort((int) 0x1903);
        writer.writeInt(0);
        writer.endCodePoint(table);
        writer.endDss(ddup);
      }

      ddup = writer.beginDss((short) 1, (short) 0x50, statementLevel);
      // Command 0x2014 carries only the package of the set statement. The text follows in its own
      // 0x2414 DSS.
      table = writer.beginCodePoint((short) 0x2014);
      writer.writePackage(sectionPackage, false, false);
      writer.endCodePoint(table);
      writer.endDss(ddup);

      int dup = 0;
      modDup = 3;
      if (connectionState.extendedLength)
      {
        modDup = 4;
      }

      if (implConn.chainCommit && implConn.autoCommit && cursorReuse)
      {
        ddup = writer.beginDss((short) modDup, (short) 0x40, statementLevel);
        statementLevel++;
      }
      else if (blockFetch && !endOfData)
      {
        ddup = writer.beginDss((short) modDup, (short) 0x40, statementLevel);
        statementLevel++;
      }
      else
      {
        ddup = writer.beginDss((short) modDup, (short) 0, statementLevel);
      }

      table = writer.beginCodePoint((short) 0x2414);
      // The text uses defaultMixedConverter. Before protocol version 7 the two zero bytes come
      // before the string, where writeExecuteImmediate puts them after it.
      if (connectionState.protocolVersion >= 7)
      {
        writer.writeByte(0);
        writer.writeIntLengthStringWith(sql, connectionState.defaultMixedConverter);
        writer.writeByte(255);
      }
      else
      {
        writer.writeShort(0);
        writer.writeConvertedString(sql, connectionState.defaultMixedConverter);
      }

      writer.endCodePoint(table);
      if (connectionState.extendedLength)
      {
        writer.endDss(ddup);
      }
      else
      {
        writer.endDss(ddup);
      }
      if (implConn.chainCommit && implConn.autoCommit && cursorReuse)
      {
        // Only xaActive chooses sync control here, so a connection without sync-control support
        // still gets the 0x1055 request.
        if (implConn.xaActive)
        {
          // sync control request
          ddup = writer.beginDss((short) 0x01, (short) 0x00, statementLevel);
          table = writer.beginCodePoint((short) 0x1055);
          writer.writeShort(0x0005);
          writer.writeShort((int) 0x1187);
          writer.writeByte(0x03);
          writer.writeShort(0x0008);
          writer.writeShort((int) 0x1801);
          writer.writeInt(-1);
          writer.writeShort(0x0008);
          writer.writeShort((int) 0x1903);
          writer.writeInt(0x10000000);
          writer.endCodePoint(table);
          writer.endDss(ddup);
        }
        else
        {

          // commit request
          ddup = writer.beginDss((short) 0x01, (short) 0x00, statementLevel);
          table = writer.beginCodePoint((short) 0x200e);
          writer.endCodePoint(table);
          writer.endDss(ddup);
          connectionState.transactionState.markCommit();
          connectionState.implConn.commitCount++;
        }
      }
    }
    catch (Exception e)
    {
      // try to reset the writer in case we can still use the connection
      try
      {
        writer.reset();
      }
      catch (DrdaException de)
      {
      }

      // rethrow the appropriate exception
      if (e instanceof DrdaException)
      {
        throw connectionState.exceptions.wrap(e);
      }

      throw (SQLException) e;
    }
  }

  /**
   * Handle execute-specific replies.
   *
   * @param length  the length of the data
   * @param codePoint the codePoint of the dss
   * @param ctx the current reply context
   * @return false if processing of the reply should stop here
   */
  @Override
  public final boolean processReply(int length, int codePoint, ReplyContext ctx)
      throws SQLException
  {
    try
    {
      boolean handled;

      // process each of the codePoints
      switch (codePoint)
      {
        case 0x0010:
          // A reply column descriptor is parsed the same way as the one this request writes.
          readColumnOptions(length, true);
          return true;

        case 0x147a:
        {
          if (length == 0x8008)
          {
            int ddmLength = reader.dssLength;
          }
          // After the row values, every column whose data type is a LOB has its value read
          // separately.
          readRowValues();
          int size = columnDescriptors.size();
          for (int i = 0; i < size; i++)
          {
            ColumnDescriptor column = columnDescriptors.get(i);
            if (column.dataType != null && column.dataType.isLob)
            {
              readColumnValue(column, false);
            }
          }
          return true;
        }

        // package names, consistency token and section number of a result set
        case 0x2113:
        {
          boolean variableLength;
          // A length of 68 is the fixed layout: the 4-byte header, three 18-byte names (54), an
          // 8-byte token and a 2-byte section. Any other length must lie between 75 and 785, and
          // each name then carries its own length prefix.
          if (length == 68)
          {
            variableLength = false;
          }
          else
          {
            if (length < 75 || length > 785)
            {
              // An out-of-range length raises error 7014. It is chained onto an existing
              // pendingError or becomes it, and false stops the reply.
              String[] args = {messageCatalog.codePointName(codePoint)};
              if (pendingError != null)
              {
                pendingError.setNextException(connectionState.exceptions.create(7014, args));
                return false;
              }
              pendingError = connectionState.exceptions.create(7014, args);
              return false;
            }
            variableLength = true;
          }
          String database = reader.readStringWithConverter(variableLength ? reader.readInt32() : 18,
              connectionState.currentCodePage);
          String collection = reader.readStringWithConverter(variableLength ? reader.readInt32() : 18,
              connectionState.currentCodePage);
          String pkgName = reader.readStringWithConverter(variableLength ? reader.readInt32() : 18,
              connectionState.currentCodePage);
          byte[] token = new byte[8];
          reader.readBytes(token, 0, 8);
          short section = reader.readShort();
          if (packages == null)
          {
            packages = new ArrayList<>();
          }
          // Identifiers are kept in arrival order and resultCount grows with each one.
          // readResultSets later pairs result i with packages.get(i).
          packages.add(new PackageIdentifier(database, collection, pkgName, section, token));
          resultCount++;
          return true;
        }

        case 0x2115:
          // The body after the 4-byte code point header is skipped, so a length of 10 skips 6
          // bytes.
          reader.skipBytes(length - 4);
          return true;

        case 0x211f:
        {
          // The 1-byte value sets fetchStatus on the most recently announced result set: 240 gives
          // 2 and any other value gives 1. A missing result set is ignored.
          DB2ImplResultSet resultSet = lastAnnouncedResultSet();
          if (reader.readByte() == 240)
          {
            if (resultSet != null)
            {
              resultSet.cursor.fetchStatus = 2;
            }
            return true;
          }
          if (resultSet != null)
          {
            resultSet.cursor.fetchStatus = 1;
          }
          return true;
        }

        case 0x2139:
          // The count restarts for each new group of result sets.
          resultCount = 0;
          return true;

        case 0x2205:
          // The first getResultSetCount results go to openResultSets and the rest to resultSets.
          // For example, 3 results with 1 primary give one open result set and two extra ones.
          // Returning false after readResultSets stops the caller, since that method reads on
          // through the reply.
          if (resultCount >= 1)
          {
            int primaryCount = statement.getResultSetCount();
            openResultSets = new DB2ImplResultSet[primaryCount];
            resultSets = new DB2ImplResultSet[resultCount - primaryCount];
            readResultSets(ctx);
          }
          resultsReady = true;
          cursorOpen = true;
          queryState = 2;
          isLocal = true;
          multipleResults = true;
          return (resultCount >= 1 ? false : true);

        case 0x2218:
          reader.skipBytes(length - 4);
          return true;

        case 0x2219:
        case 0x2413:
          return true;

        case 0x2408:
          // Rows are recorded here only while block fetching with room left in rowStatus.
          // Otherwise the base class handles the row.
          if (!blockFetch || rowStatus == null ||
              rowStatusIndex >= rowStatus.length)
          {
            return super.processReply(length, codePoint, ctx);
          }
          else
          {
            // Clear the cursor status before each row
            cursorStatus = 0;
            readRowValues();

            // Skip this row if asked to
            if (skipNextRow)
            {
              skipNextRow = false;
              return true;
            }

            // A pending error marks the row as EXECUTE_FAILED while no warning is counted yet or
            // fewer than errorCount are. SQL code 100 records 0. Otherwise the cursor status is
            // stored, except that rowset fetch maps a status of 0 to 1.
            if (pendingError != null && (warningCount == 0 || warningCount < errorCount))
            {
              warningCount++;
              rowStatus[rowStatusIndex++] = Statement.EXECUTE_FAILED;
            }
            else if (sqlCode == 100)
            {
              rowStatus[rowStatusIndex++] = 0;
            }
            else
            {
              if (connectionState.supportsRowsetFetch &&
                  fetchMode != 0)
              {
                rowStatus[rowStatusIndex++] = cursorStatus == 0 ?
                    1 : cursorStatus;
              }
              else
              {
                rowStatus[rowStatusIndex++] = cursorStatus;
              }
            }
            return true;
          }

        case 0x240e:
          reader.skipBytes(length - 4);
          return true;

        default:
          // Any other code point is left to the base class, whose result is returned.
          handled = super.processReply(length, codePoint, ctx);
          break;
      }
      return handled;
    }
    catch (DrdaException e)
    {
      throw connectionState.exceptions.wrap(e);
    }
  }

  /**
   * Finds the result set for the last counted result, index resultCount - 1. Indexes below the
   * primary count are taken from openResultSets and the rest from resultSets offset by that count.
   * With 3 results and 1 primary this gives resultSets[1]. Returns null when nothing is counted or
   * the arrays are not yet built.
   */
  private DB2ImplResultSet lastAnnouncedResultSet()
  {
    int last = resultCount - 1;
    int primary = openResultSets == null ? 0 : openResultSets.length;
    if (last < 0)
    {
      return null;
    }
    if (last < primary)
    {
      return openResultSets[last];
    }
    if (resultSets != null && last - primary < resultSets.length)
    {
      return resultSets[last - primary];
    }
    return null;
  }

  /**
   * Read the result sets of the reply
   */
  private final void readResultSets(ReplyContext ctx)
      throws DrdaException, SQLException
  {
    // Start with the code point already read
    int codePoint = reader.codePoint;
    int codePointSize = reader.dssLength;

    int ordinal = 0;

    for (int i = 0; i < resultCount; i++)
    {

      // collect the DSSs of this result set
      BinaryBuffer data = new BinaryBuffer();
      int nextPosition = 0;
      int qrygpmsdLast = 0;
      // Each result starts with the code point the reader holds. For every result after the first,
      // that is the 0x2205 that ended the loop for the previous one.
      int position = reader.writeDss(nextPosition, codePointSize, codePoint, data);
      boolean processing = true;

      boolean done = false;
      // DSSs are copied into this result's buffer until the next 0x2205 or the end of the reply.
      // qrygpmsdLast keeps the start of the last DSS copied.
      while (processing && !reader.isDone())
      {
        codePoint = reader.readCodePoint();
        codePointSize = reader.dssLength;

        switch (codePoint)
        {

          case 0x2205:
            processing = false;
            // done is true only when another 0x2205 was seen, and it is passed to initialize.
            done = true;
            break;
          default:
            qrygpmsdLast = position;
            position = reader.writeDss(position, codePointSize, codePoint, data);
        }
      }

      // Make sure the data stops at the right position
      if (data.size() > 0)
      {
        data.setByte(qrygpmsdLast + 3, (byte) 0);
      }

      // metadata statements get metadata result sets
      if (statement != null && statement.metaDataKind != 0)
      {
        // The first openResultSets.length results fill openResultSets, and the rest go to
        // resultSets through their own index, ordinal.
        if (i < openResultSets.length)
        {
          openResultSets[i] = new DB2ImplResultSetDatabaseMetaData(this,
              connectionState);
        }
        else
        {
          resultSets[ordinal] = new DB2ImplResultSetDatabaseMetaData(
              this, connectionState);
        }
      }
      else
      {
        if (i < openResultSets.length)
        {
          openResultSets[i] = new DB2ImplResultSet(this, connectionState);
        }
        else
        {
          resultSets[ordinal] = new DB2ImplResultSet(this, connectionState);
        }
      }

      // Each result set gets its data, the end position, its package identifier and done. ordinal
      // advances only after an extra result set is filled.
      if (i < openResultSets.length)
      {
        openResultSets[i].initialize(data, position, this, packages.get(i),
            done);
        openResultSets[i].setStatement(statement);
      }
      else
      {
        resultSets[ordinal].initialize(data, position, this, packages.get(i),
            done);
        resultSets[ordinal++].setStatement(statement);
      }
    }
  }
}

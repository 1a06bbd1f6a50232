/*
 * Serves rows for a column-metadata request against a Hive server, rewriting the server's raw
 * values into the JDBC getColumns layout. The first next sends the request through the statement's
 * Server2Operation and binds the statement's result set. If the server rejects it with one of two
 * known messages, a ColumnsResultSet built from the connection's metadata provider takes over
 * every later next, getValue and close. For each row, getValue reads the raw TYPE_NAME (column 6)
 * once, normalises it and looks up its TypeInfo, and the per-column helpers derive size, length,
 * digits and SQL type from that name. Derived values go into two cells shared by all calls, so a
 * returned cell holds its value only until the next getValue.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb;

import com.zalmeto.aperturedatastudio.jdbc.hive.base.CommandHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.SessionHandler;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.MetadataArgs;
import com.zalmeto.aperturedatastudio.jdbc.hive.base.TypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2.Server2Operation;

import java.sql.SQLException;

public class ColumnTypeResultSet extends HiveResultSet {
  private static String footprint = "$Revision$";
  /**
   * Reusable output cells created by the connection in attach; every derived string or int is
   * written into one of these, so a later call overwrites what an earlier call returned.
   */
  CommandHandler stringCell;
  CommandHandler intCell;
  /**
   * Supplies the metadata provider used for TypeInfo lookups and the fallback, and the SQL types
   * reported for string and binary columns.
   */
  HiveConnection metadataSource;
  /**
   * Cached per row by loadTypeName and cleared by next; typeInfo stays null when the provider has
   * no entry for typeName.
   */
  TypeInfo typeInfo;
  String typeName = null;
  /**
   * When true, BUFFER_LENGTH for varchar and decimal, and CHAR_OCTET_LENGTH for varchar, are
   * derived from the computed COLUMN_SIZE instead of the declared length.
   */
  boolean extendedPrecision;
  MetadataArgs requestState;
  /**
   * Set only when the server request fails with a recognised message; once set, next, getValue and
   * close all forward to it.
   */
  ColumnsResultSet delegate = null;

  ColumnTypeResultSet(MetadataArgs requestState, boolean extendedPrecision) {
    this.requestState = requestState;
    this.extendedPrecision = extendedPrecision;
  }

  /**
   * Uses the non-extended sizing for BUFFER_LENGTH and CHAR_OCTET_LENGTH.
   */
  ColumnTypeResultSet(MetadataArgs requestState) {
    this(requestState, false);
  }

  /**
   * Binds to the owning statement's connection and server handle and sets resetDone, so the first
   * next sends the request; the session handler must be a HoneycombStatement or the cast fails.
   */
  @Override
  public void attach(SessionHandler sessionHandler) {
    super.attach(sessionHandler);
    HoneycombStatement stmt = (HoneycombStatement) sessionHandler;
    sessionId = stmt.connection;
    queryHandle = stmt.handler;
    setFetchSize(stmt.fetchSize);
    stmt.statementType = 2;
    resetDone = true;
    stringCell = sessionHandler.hiveConnection.newStringCell();
    intCell = sessionHandler.hiveConnection.newIntCell();
    metadataSource = (HiveConnection) sessionHandler.hiveConnection;
    type = 4;
  }

  @Override
  public CommandHandler getValue(int columnIndex, int sqlType)
      throws SQLException {
    if (delegate != null)
      return delegate.getValue(columnIndex, sqlType);
    // The raw server cell is fetched first; several cases return it unchanged or hand it to a
    // helper that may overwrite it in place.
    CommandHandler cell = super.getValue(columnIndex, sqlType);
    // TYPE_NAME is read only on the first call per row; later calls reuse the cached name until
    // next clears it.
    loadTypeName();
    try {
      switch (columnIndex) {
        case 11: // NULLABLE: nullability unknown
          intCell.setInt(2);
          return intCell;
        case 3: // TABLE_NAME
        case 2: // TABLE_SCHEM
        case 4: // COLUMN_NAME
        case 19: // SCOPE_CATALOG
        case 17: // ORDINAL_POSITION
        case 13: // COLUMN_DEF
        case 20: // SCOPE_SCHEMA
          return cell;
        case 21: // SCOPE_TABLE
          return cell;
        case 7: // COLUMN_SIZE
          return columnSize(cell);
        case 15: // SQL_DATETIME_SUB
          // Only timestamp gets a value here; every other type reports a null SQL_DATETIME_SUB.
          if (typeName.equals("timestamp")) {
            intCell.setInt(3);
          } else
            intCell.setNull();
          return intCell;
        case 18: // IS_NULLABLE
          // IS_NULLABLE is always the empty string, the JDBC value for unknown nullability.
          stringCell.setString("");
          return stringCell;
        case 14: // SQL_DATA_TYPE
          // SQL_DATA_TYPE mirrors DATA_TYPE: the raw column 5 value is mapped through the same
          // type rules, not this column's own value.
          cell = super.getValue(5, sqlType);
          return sqlDataType(cell);
        case 8: // BUFFER_LENGTH
          return bufferLength(cell);
        case 9: // DECIMAL_DIGITS
          return decimalDigits(cell);
        case 6: // TYPE_NAME
          stringCell.setString(typeName);
          return stringCell;
        case 5: // DATA_TYPE
          return sqlDataType(cell);
        case 16: // CHAR_OCTET_LENGTH
          return charOctetLength(cell);
        case 23: // IS_AUTOINCREMENT
          stringCell.setString("NO");
          return stringCell;
        case 12: // REMARKS
          // A missing remark becomes an empty string instead of SQL NULL.
          if (cell.isNull()) {
            stringCell.setString("");
            return stringCell;
          }
          return cell;
        case 10: // NUM_PREC_RADIX
          // The radix comes from the provider's TypeInfo; a type with no entry, or an entry
          // without a radix, yields null.
          if (null == typeInfo || null == typeInfo.numPrecRadix) {
            intCell.setNull();
          } else {
            intCell.setInt(typeInfo.numPrecRadix);
          }
          return intCell;

      }
      // Columns not listed above, namely 1 and 22, are reported as null.
      stringCell.setNull();
      return stringCell;
    } catch (Exception e) {
      // any failure yields a null cell
      return null;
    }
  }

  // column: DECIMAL_DIGITS
  private CommandHandler decimalDigits(CommandHandler cell)
      throws SQLException {
    // Timestamps report 9 digits. Decimals take the server value, or 0 when it is absent. String,
    // double and float report null, and any other type returns the server cell unchanged.
    if ("timestamp".equals(typeName)) {
      intCell.setInt(9);
      cell = intCell;
    } else if ("decimal".equals(typeName)) {
      if (cell.isNull())
        intCell.setInt(0);
      else
        intCell.setInt(cell.getInt(exceptions));
      cell = intCell;
    } else if ("string".equals(typeName) || "double".equals(typeName)
        || "float".equals(typeName)) {
      intCell.setNull();
      cell = intCell;
    }
    return cell;
  }

  // sql DATA_TYPE
  private CommandHandler sqlDataType(CommandHandler cell)
      throws SQLException {
    // Matches by prefix on the normalised name and the first match wins; for example "array<int>"
    // maps to LONGVARCHAR, while "int" matches nothing and the server's own DATA_TYPE cell is
    // returned.
    if (typeName.startsWith("float")) {
      intCell.setInt(java.sql.Types.REAL);
      cell = intCell;
    } else if (typeName.startsWith("varchar")) {
      intCell.setInt(java.sql.Types.VARCHAR);
      cell = intCell;
    } else if (typeName.startsWith("string")) {
      // String and binary report whatever SQL types the connection is configured to describe them
      // as.
      intCell.setInt(metadataSource.stringDescribeSqlType);
      cell = intCell;
    } else if (typeName.startsWith("array") || typeName.startsWith("union")
        || typeName.startsWith("struct") || typeName.startsWith("map")) {
      intCell.setInt(java.sql.Types.LONGVARCHAR);
      cell = intCell;
    } else if (typeName.startsWith("binary")) {
      intCell.setInt(metadataSource.binaryDescribeSqlType);
      cell = intCell;
    } else if (typeName.startsWith("boolean")) {
      intCell.setInt(java.sql.Types.BOOLEAN);
      cell = intCell;
    }
    return cell;
  }

  // column: CHAR_OCTET_LENGTH
  private CommandHandler charOctetLength(CommandHandler cell)
      throws SQLException {
    // With extended precision, a varchar's octet length equals its computed COLUMN_SIZE, with that
    // column located by name in the server result.
    if (extendedPrecision && typeName.equals("varchar")) {
      int idx = result.findColumn("COLUMN_SIZE");
      CommandHandler columnCell = super.getValue(idx,
          result.getColumn(idx).sqlType);
      CommandHandler c = columnSize(columnCell);
      int i = c.getInt(exceptions);
      intCell.setInt(i);
    } else if (typeName.equals("varchar") || typeName.equals("char")) {
      // The length is parsed from the raw TYPE_NAME: for "char(10)", '(' is at 4 and ')' at 7, so
      // substring(5, 7) gives "10". Without parentheses the TypeInfo precision is used.
      String s = super.getValue(6, java.sql.Types.VARCHAR)
          .getString(-1, exceptions).toLowerCase();
      int idx1 = s.indexOf('(');
      int idx2 = s.indexOf(')');
      int i = (idx1 != -1 && idx2 != -1) ? Integer.parseInt(
          s.substring(idx1 + 1, idx2), 10) : typeInfo.precision;
      intCell.setInt(i);
    } else if (null != typeInfo
        && (typeInfo.dataType.shortValue() == java.sql.Types.CHAR
        || typeInfo.dataType.shortValue() == java.sql.Types.CLOB
        || typeInfo.dataType.shortValue() == java.sql.Types.VARCHAR
        || typeInfo.dataType.shortValue() == java.sql.Types.LONGVARCHAR
        || typeInfo.dataType.shortValue() == java.sql.Types.BINARY
        || typeInfo.dataType.shortValue() == java.sql.Types.VARBINARY
        || typeInfo.dataType.shortValue() == java.sql.Types.LONGVARBINARY)) {
      // Other character and binary families report their TypeInfo precision; every remaining type
      // gets null.
      intCell.setInt(typeInfo.precision);
    } else
      intCell.setNull();
    // The result is always the shared int cell; the server's own CHAR_OCTET_LENGTH cell is never
    // returned.
    return intCell;
  }

  // column: BUFFER_LENGTH
  private CommandHandler bufferLength(CommandHandler cell)
      throws SQLException {
    // Extended precision adds the computed COLUMN_SIZE and, for decimal, the computed
    // DECIMAL_DIGITS plus 2; a decimal of size 10 with 2 digits gives 10 + 2 + 2 = 14.
    if (extendedPrecision && (typeName.equals("varchar") || typeName.equals("decimal"))) {
      int i = 0;
      int idx = result.findColumn("COLUMN_SIZE");
      CommandHandler columnCell = super.getValue(idx,
          result.getColumn(idx).sqlType);
      CommandHandler c = columnSize(columnCell);
      int x = c.getInt(exceptions);
      i += x;
      if (typeName.equals("decimal")) {
        idx = result.findColumn("DECIMAL_DIGITS");
        columnCell = super.getValue(idx,
            result.getColumn(idx).sqlType);
        c = decimalDigits(columnCell);
        x = c.getInt(exceptions);
        i += x;
        i += 2;
      }
      intCell.setInt(i);
    } else if (typeName.equals("varchar") || typeName.equals("char")) {
      // Without extended precision, char and varchar use the length declared in the raw TYPE_NAME,
      // falling back to the TypeInfo precision.
      String s = super.getValue(6, java.sql.Types.VARCHAR)
          .getString(-1, exceptions).toLowerCase();
      int idx1 = s.indexOf('(');
      int idx2 = s.indexOf(')');
      int i = (idx1 != -1 && idx2 != -1) ? Integer.parseInt(
          s.substring(idx1 + 1, idx2), 10) : typeInfo.precision;
      intCell.setInt(i);
    } else if ("decimal".equals(typeName)) {
      // A decimal with no server value gets 12. The fixed-width types below get byte widths by
      // name, a type without TypeInfo gets 0, and any other type gets its TypeInfo precision.
      if (cell.isNull())
        intCell.setInt(12);
      else
        intCell.setInt(cell.getInt(exceptions));
    } else if ("int".equals(typeName) || "float".equals(typeName))
      intCell.setInt(4);
    else if ("bigint".equals(typeName) || "double".equals(typeName))
      intCell.setInt(8);
    else if ("boolean".equals(typeName) || "tinyint".equals(typeName))
      intCell.setInt(1);
    else if ("smallint".equals(typeName))
      intCell.setInt(2);
    else if ("timestamp".equals(typeName))
      intCell.setInt(16);
    else if (null == typeInfo)
      intCell.setInt(0); // complex type like array that dont have fixed size
    else
      intCell.setInt(typeInfo.precision);
    return intCell;
  }

  // column: COLUMN_SIZE
  private CommandHandler columnSize(CommandHandler cell)
      throws SQLException {
    // A value sent by the server is kept, except that timestamp is forced to 29 and string is
    // replaced by the TypeInfo precision; both writes go into the server cell itself.
    if (!cell.isNull()) {
      if ("timestamp".equals(typeName))
        cell.setInt(29);
      else if ("string".equalsIgnoreCase(typeName)) {
        cell.setInt(typeInfo.precision);
      }
    } else if (typeName.equals("varchar") || typeName.equals("char")) {
      // When the server sends no size, char and varchar take the length declared in the raw type
      // name, parsed as in charOctetLength.
      String s = super.getValue(6, java.sql.Types.VARCHAR)
          .getString(-1, exceptions).toLowerCase();
      int idx1 = s.indexOf('(');
      int idx2 = s.indexOf(')');
      int i = (idx1 != -1 && idx2 != -1) ? Integer.parseInt(
          s.substring(idx1 + 1, idx2), 10) : typeInfo.precision;
      intCell.setInt(i);
      cell = intCell;
    } else if ("decimal".equals(typeName)) {
      if (cell.isNull()) // hive doesn't send this column for
        intCell.setInt(10); // some reason
      else
        intCell.setInt(cell.getInt(exceptions));
      cell = intCell;
    } else if (null == typeInfo) {
      intCell.setInt(0); // complexTypes don't have a fixed size
      cell = intCell;
    } else {
      // Any other type without a server value reports its TypeInfo precision.
      intCell.setInt(typeInfo.precision);
      cell = intCell;
    }
    return cell;
  }

  /**
   * Lowercases the raw TYPE_NAME and strips any length suffix from char and varchar, so
   * "VARCHAR(50)" becomes "varchar" and the helpers can compare plain names. The TypeInfo lookup
   * uses that stripped name.
   */
  private void loadTypeName() throws SQLException {
    if (typeName == null) {
      typeName = super.getValue(6, java.sql.Types.VARCHAR)
          .getString(-1, exceptions).toLowerCase();
      if (typeName.startsWith("varchar"))
        typeName = "varchar";
      else if (typeName.startsWith("char")) {
        typeName = "char";
      }
      typeInfo = metadataSource.metaDataProvider.findTypeInfo(typeName);
    }
  }

  /**
   * Sends the column request on the first call after attach, binds the statement's result set and
   * then advances it row by row; a false reply from the server ends the result with no rows.
   */
  @Override
  public boolean next(int bypassFetch) throws SQLException {
    if (delegate != null)
      return delegate.next(bypassFetch);
    if (exhausted)
      return false;
    // An empty string in argument 1 is removed from the request instead of being sent as an empty
    // value.
    if ("".equals((String) requestState.getArg(1)))
      requestState.clearArg(1);
    if (resetDone) {
      boolean execute = false;
      try {
        execute = ((Server2Operation) queryHandle)
            .getColumns(requestState);
      } catch (SQLException sqlx) {
        // Only these two messages switch to the local fallback; any other SQLException is
        // passed on to the caller.
        if (sqlx.getMessage().indexOf("Invalid primitive type") != -1
            || sqlx.getMessage().indexOf(
            "Storage schema reading not supported") != -1) {
          // fall back to a result set built from the connection's own metadata
          HoneycombStatement hqs = (HoneycombStatement) statement;
          ((HiveConnection) hqs.hiveConnection).metaDataProvider
              .prepareColumns(requestState);
          // The delegate is positioned by its own next, and every later call on this result set
          // forwards to it.
          delegate = new ColumnsResultSet(hqs, requestState);
          return delegate.next(bypassFetch);
        }
        throw sqlx;
      }
      if (!execute) {
        exhausted = true;
        return false;
      }
      // The statement's result set is read only after finishExecute. Clearing resetDone keeps
      // later calls from sending the request again.
      queryHandle.finishExecute();
      result = ((HoneycombStatement) statement).resultSet;
      resetDone = false;
    }
    // Clearing the cached name makes loadTypeName read the new row's TYPE_NAME.
    typeName = null;
    return super.next(bypassFetch);
  }

  @Override
  public void close() throws SQLException {
    // Any fallback delegate is closed first; otherwise closing only marks this result set
    // exhausted, and a repeated close returns early.
    if (delegate != null)
      delegate.close();
    if (exhausted)
      return;
    exhausted = true;
  }
}

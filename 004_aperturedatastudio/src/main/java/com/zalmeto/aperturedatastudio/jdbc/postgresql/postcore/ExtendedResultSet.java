package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseResultSet;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.DataValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the current result of a statement, read from its stream up to the CommandComplete
 * (or PortalSuspended when the row limit was reached) when attached.
 */
public class ExtendedResultSet extends BaseResultSet {

  private final List<DataValue[]> rows = new ArrayList<>();

  public void attach(ExtendedStatement statement) throws SQLException {
    while (true) {
      byte tag = statement.queryStream.readTag();
      if (tag == 'D') {
        statement.queryStream.readDataRow(statement.fields);
        DataValue[] row = new DataValue[statement.fields.length];
        for (int i = 0; i < row.length; i++) {
          row[i] = statement.fields[i].value;
        }
        if (!statement.queryStream.cancelled) {
          rows.add(row);
        }
      } else if (tag == 'C' || tag == 's') {
        break;
      } else if (tag == 'E') {
        throw statement.queryStream.readError();
      } else if (tag == 'N') {
        statement.queryStream.readNotice();
      }
    }
    rowCount = rows.size();
  }

  @Override
  public void close() {
    rows.clear();
    rowCount = 0;
  }

  @Override
  public int getType() {
    return ResultSet.TYPE_SCROLL_INSENSITIVE;
  }

  @Override
  public DataValue getValue(int colIndex, int rowIndex) {
    return rows.get(rowIndex - 1)[colIndex - 1];
  }
}

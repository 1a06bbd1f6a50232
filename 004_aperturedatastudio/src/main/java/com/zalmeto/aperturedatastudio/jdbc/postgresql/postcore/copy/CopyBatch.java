package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.copy;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.Parameter;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.ParameterSet;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.ParsedQuery;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.ExtendedConnection;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp.QueryStream;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.ObjectList;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Locale;

/**
 * Runs a batch of INSERT ... VALUES (?, ...) rows as one COPY FROM STDIN of the table and columns
 * of the INSERT, in COPY's text format.
 */
public class CopyBatch {

  private final ExtendedConnection connection;

  public CopyBatch(ExtendedConnection connection) {
    this.connection = connection;
  }

  /** One update count of 1 per row. */
  public int[] execute(QueryStream stream, ParsedQuery query, ObjectList batchParams, boolean binary) throws SQLException {
    String sql = query.getSqlText().trim();
    String[] words = sql.split("\\s+");
    String table = words.length > 2 && words[1].toUpperCase(Locale.ROOT).equals("INTO") ? words[2].split("\\(")[0] : null;
    if (table == null) {
      throw new SQLException("Cannot copy the rows of " + sql, "HY000");
    }
    String columns = query.getColumnList();
    StringBuilder data = new StringBuilder();
    for (Object row : batchParams) {
      Parameter[] params = ((ParameterSet) row).parameters;
      for (int p = 0; p < params.length; p++) {
        data.append(p > 0 ? "\t" : "");
        if (params[p] == null || params[p].isNull()) {
          data.append("\\N");
        } else {
          data.append(params[p].getValue().getString(-1, connection.exceptions)
              .replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r"));
        }
      }
      data.append('\n');
    }
    String copySql = "COPY " + table + ("*".equals(columns) || columns == null ? "" : " (" + columns + ")") + " FROM STDIN";
    byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
    CopyTask task = new CopyTask(connection, null) {
      @Override
      protected String getSql() {
        return copySql;
      }

      @Override
      protected SQLException exchange(byte tag, QueryStream s) throws SQLException {
        if (tag == 'G') {
          s.newMessage('d').writeBytes(bytes, 0, bytes.length);
          s.newMessage('c');
          s.flushBatch(false);
        }
        return null;
      }
    };
    task.run(stream);
    int[] counts = new int[batchParams.size()];
    java.util.Arrays.fill(counts, 1);
    return counts;
  }
}

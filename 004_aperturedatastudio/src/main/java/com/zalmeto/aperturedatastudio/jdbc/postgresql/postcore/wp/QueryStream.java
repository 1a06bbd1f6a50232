package com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.wp;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.ParameterDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.ParameterSet;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.Warnings;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.ColumnField;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.ExtendedConnection;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.postcore.TypeInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

/**
 * The v3 protocol exchange of one query: messages are built with newMessage and sent with flush;
 * the answer is read one message at a time with readTag, after which the read methods take the
 * body of that message. An answer left unread up to its ReadyForQuery is skipped by the next flush.
 */
public class QueryStream {

  private final ProtocolState state;
  private final Warnings warnings;
  private final List<Message> pending = new ArrayList<>();
  private byte[] body = new byte[0];
  private int pos;
  private byte peekedTag;
  private byte[] peekedBody;
  /** Set when the query was cancelled; its rows are then dropped. */
  public boolean cancelled;

  public QueryStream(ProtocolState state, Warnings warnings) {
    this.state = state;
    this.warnings = warnings;
  }

  void add(Message m) {
    if (!pending.contains(m)) {
      pending.add(m);
    }
  }

  public Message newMessage(char type) {
    Message m = new Message(this, type, false);
    pending.add(m);
    return m;
  }

  /** Like newMessage; an unnamed message writes the empty name in place of the first name given. */
  public Message startMessage(char type, boolean unnamed) {
    Message m = new Message(this, type, unnamed);
    pending.add(m);
    return m;
  }

  /** Sends the messages, after skipping what is left of an earlier answer. */
  public void flush() throws SQLException {
    flushBatch(true);
  }

  /** Sends the messages; only the first send of an exchange skips what is left of an earlier answer. */
  public void flushBatch(boolean first) throws SQLException {
    if (first) {
      drain();
    }
    try {
      for (Message m : pending) {
        m.close();
        if (!m.completed) {
          m.bytes.writeTo(state.out);
        }
        m.bytes.reset();
      }
      pending.clear();
      state.out.flush();
      state.awaitingReady = true;
    } catch (IOException e) {
      throw new SQLException("Communication failure: " + e.getMessage(), "08S01", e);
    }
  }

  /** Forgets the messages of a batch already sent. */
  public void resetBatch() {
    pending.clear();
  }

  /** Reads up to and with the ReadyForQuery of the answer, if one is awaited. */
  public void drain() throws SQLException {
    while (state.awaitingReady) {
      readTag();
    }
  }

  public byte readTag() throws SQLException {
    byte tag;
    if (peekedBody != null) {
      tag = peekedTag;
      body = peekedBody;
      peekedBody = null;
    } else {
      try {
        tag = state.in.readByte();
        body = new byte[state.in.readInt() - 4];
        state.in.readFully(body);
      } catch (IOException e) {
        throw new SQLException("Communication failure: " + e.getMessage(), "08S01", e);
      }
    }
    pos = 0;
    if (tag == 'Z') {
      state.awaitingReady = false;
      state.transactionStatus = (char) body[0];
    }
    return tag;
  }

  /** The tag of the next message, which stays unread. */
  public byte peekTag() throws SQLException {
    if (peekedBody == null) {
      byte[] current = body;
      boolean awaiting = state.awaitingReady;
      char status = state.transactionStatus;
      peekedTag = readTag();
      peekedBody = body;
      body = current;
      state.awaitingReady = awaiting;
      state.transactionStatus = status;
    }
    return peekedTag;
  }

  /** Reads the message whose tag peekTag gave. */
  public void consumeTag() throws SQLException {
    readTag();
  }

  public void readReadyForQuery() {
    state.transactionStatus = (char) body[0];
  }

  public void finishReadyForQuery() {
    readReadyForQuery();
  }

  public void skipMessage() {
    pos = body.length;
  }

  /** The unread rest of the message body. */
  public byte[] readRemaining() {
    byte[] b = java.util.Arrays.copyOfRange(body, pos, body.length);
    pos = body.length;
    return b;
  }

  private int readInt() {
    int v = ((body[pos] & 255) << 24) | ((body[pos + 1] & 255) << 16) | ((body[pos + 2] & 255) << 8) | (body[pos + 3] & 255);
    pos += 4;
    return v;
  }

  private short readShort() {
    short v = (short) (((body[pos] & 255) << 8) | (body[pos + 1] & 255));
    pos += 2;
    return v;
  }

  private String readString() {
    int end = pos;
    while (body[end] != 0) {
      end++;
    }
    String s = new String(body, pos, end - pos, StandardCharsets.UTF_8);
    pos = end + 1;
    return s;
  }

  /** An ErrorResponse as an exception with the server's message, detail and SQLSTATE. */
  public SQLException readError() {
    String sqlState = "HY000";
    String message = "";
    String detail = null;
    for (byte field = body[pos++]; field != 0; field = body[pos++]) {
      String value = readString();
      if (field == 'C') {
        sqlState = value;
      } else if (field == 'M') {
        message = value;
      } else if (field == 'D') {
        detail = value;
      }
    }
    return new SQLException(detail == null ? message : message + " (" + detail + ")", sqlState);
  }

  public void readNotice() {
    SQLException notice = readError();
    if (warnings != null) {
      warnings.add(new SQLWarning(notice.getMessage(), notice.getSQLState()));
    }
  }

  /** The row count at the end of a CommandComplete tag, -1 when it has none. */
  public int readUpdateCount() {
    String tag = readString();
    int space = tag.lastIndexOf(' ');
    String last = tag.substring(space + 1);
    return space > 0 && !last.isEmpty() && last.chars().allMatch(Character::isDigit) ? Integer.parseInt(last) : -1;
  }

  /** 1-based index of the ParameterStatus name among names, 0 when it is none of them. */
  public int matchSetting(String[] names) {
    String name = readString();
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals(name)) {
        return i + 1;
      }
    }
    return 0;
  }

  public String readSettingValue() {
    return readString();
  }

  public void readParameterStatus() {
    pos = 0;
    String name = readString();
    state.serverParameters.put(name, readString());
  }

  /** A RowDescription; a described statement's columns are asked for as text, as Bind does. */
  public ColumnField[] readRowDescription(ExtendedConnection connection, boolean described) {
    ColumnField[] fields = new ColumnField[readShort()];
    for (int i = 0; i < fields.length; i++) {
      ColumnField f = new ColumnField();
      f.name = readString();
      f.tableOid = readInt();
      f.columnNumber = readShort();
      f.typeOid = readInt();
      f.typeLength = readShort();
      f.typeModifier = readInt();
      f.format = readShort();
      if (described) {
        f.format = 0;
      }
      TypeInfo info = connection.getTypeInfo(f.typeOid, f.typeLength, f.typeModifier, 0, f.format);
      f.sqlType = info.sqlType;
      f.value = new DataValue(DataValue.kindFor(f.sqlType), null);
      fields[i] = f;
    }
    return fields;
  }

  /** A DataRow: each column's value, as text, goes into its field. */
  public void readDataRow(ColumnField[] fields) {
    int n = readShort();
    for (int i = 0; i < n; i++) {
      int len = readInt();
      String text = null;
      if (len >= 0) {
        text = new String(body, pos, len, StandardCharsets.UTF_8);
        pos += len;
      }
      fields[i].value = new DataValue(DataValue.kindFor(fields[i].sqlType), text);
    }
  }

  /** A ParameterDescription: the type of each parameter becomes its descriptor in the binding. */
  public void readParameterDescription(ExtendedConnection connection, ParameterSet binding, boolean isFunctionCall) {
    int n = readShort();
    int first = isFunctionCall ? 1 : 0;
    for (int i = 0; i < n; i++) {
      int oid = readInt();
      if (binding != null && i + first < binding.getCount()) {
        TypeInfo info = connection.getTypeInfo(oid, -1, -1, 2, -1);
        ParameterDescriptor desc = new ParameterDescriptor();
        desc.typeOid = oid;
        desc.sqlType = info.sqlType;
        desc.typeName = info.typeName;
        desc.precision = info.precision;
        desc.scale = info.scale;
        desc.valueKind = DataValue.kindFor(info.sqlType);
        binding.setDescriptor(i + first, desc);
      }
    }
  }

  /**
   * The rows of the catalog query of ExtendedStatement.loadExtendedMetadata: each row (table oid,
   * column number, schema, table, column, type name, not null, default, constraint) completes the
   * fields of that table column, up to the ReadyForQuery.
   */
  public ColumnField[] readColumnMetadata(boolean keepDefaults, ColumnField[] fields, int nullCount) throws SQLException {
    for (byte tag = readTag(); tag != 'Z'; tag = readTag()) {
      if (tag != 'D') {
        continue;
      }
      String[] row = new String[readShort()];
      for (int i = 0; i < row.length; i++) {
        int len = readInt();
        if (len >= 0) {
          row[i] = new String(body, pos, len, StandardCharsets.UTF_8);
          pos += len;
        }
      }
      for (ColumnField f : fields) {
        if (f.tableOid == Integer.parseInt(row[0]) && f.columnNumber == Short.parseShort(row[1])) {
          f.schemaName = row[2];
          f.tableName = row[3];
          f.baseColumnName = row[4];
          f.nullable = "t".equals(row[6]) ? 0 : 1;
          f.defaultValue = keepDefaults ? row[7] : null;
          f.autoIncrement = row[7] != null && row[7].startsWith("nextval(");
        }
      }
    }
    return fields;
  }
}

package com.zalmeto.aperturedatastudio.jdbc.db2.base;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import com.zalmeto.aperturedatastudio.jdbc.db2.util.ObjectList;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.annotation.Generated;

public class ColumnMetaData implements ResultSetMetaData {

  private static String footprint = "$Revision$";

  protected Object target;

  protected ColumnSet columns;

  BaseExceptions exceptions;

  boolean metadataLoaded;

  protected ColumnMetaData() {
    // Called from extending objects that call initialize(Object, BaseExceptions) later.
  }

  protected ColumnMetaData(Object source, BaseExceptions exceptions) {
    initialize(source, exceptions);
  }

  protected void initialize(Object source, BaseExceptions exceptions) {
    target = source;
    this.exceptions = exceptions;
    resolveColumnInfo();
  }

  private void resolveColumnInfo() {
    if (target instanceof BaseResultSet) {
      columns = ((BaseResultSet)target).columns;
    } else {
      columns = ((BasePreparedStatement)target).columns;
    }
  }

  public int getColumnCount() throws SQLException {
    checkOpen();
    return columns.getCount(1);
  }

  public int getColumnLength(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).getRadix();
  }

  public boolean isAutoIncrement(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    ColumnDescriptor col = columns.get(column);
    if (col.hasDefault) {
      boolean ret = false;
      if (target instanceof BaseResultSet) {
        ret = ((BaseResultSet)target).connection.context.resolveDefault(col.tableName, col.name);
      } else {
        ret =
          ((BasePreparedStatement)target).connection.context.resolveDefault(col.tableName, col.name);
      }
      col.autoIncrement = ret;
      col.hasDefault = false;
    }
    return col.autoIncrement;
  }

  public boolean isCaseSensitive(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).isCaseSensitive();
  }

  public boolean isSearchable(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).getColumnUsage() != 1;
  }

  public boolean isCurrency(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return false; // Db2 has no currency type
  }

  public int isNullable(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).getNullable();
  }

  public boolean isSigned(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).isSelectable();
  }

  public int getColumnDisplaySize(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).displaySize;
  }

  public String getColumnLabel(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).label;
  }

  public String getColumnName(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).name;
  }

  public String getSchemaName(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    String data = columns.get(column).remarks;
    if ((data == null || data.length() == 0) && !metadataLoaded) {
      loadMetadata();
      data = columns.get(column).remarks;
    }
    return data;
  }

  public int getPrecision(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).getColumnSize();
  }

  public int getScale(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).getScale();
  }

  public String getTableName(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    String data = columns.get(column).tableName;
    if ((data == null || data.length() == 0) && !metadataLoaded) {
      loadMetadata();
      data = columns.get(column).tableName;
    }
    return data;
  }

  public String getCatalogName(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    String data = columns.get(column).db;
    if ((data == null || data.length() == 0) && !metadataLoaded) {
      loadMetadata();
      data = columns.get(column).db;
    }
    return data;
  }

  public int getColumnType(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).getDataType();
  }

  public String getColumnTypeName(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).getTypeName();
  }

  /**
   * Returns the converter of the given column.
   */
  public com.zalmeto.aperturedatastudio.jdbc.db2.util.CharConverter getColumnDescriptor(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).converter;
  }

  public boolean isReadOnly(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).isWritable();
  }

  public boolean isWritable(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).isReadable();
  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).isReadOnly();
  }

  public String getColumnClassName(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return BaseData.javaClassNameOf(columns.get(column).getType());
  }

  protected void checkOpen() throws SQLException {
    if (target instanceof BaseResultSet) {
      BaseResultSet resultSet = ((BaseResultSet)target);
      if ((resultSet.rows == null) || (resultSet.connection.context == null)
          || resultSet.connection.context.state == 1) {
        throw exceptions.createException(6009);
      }
    } else {
      BasePreparedStatement statement = (BasePreparedStatement)target;
      if ((statement.query == null) || (statement.connection.context == null)
          || statement.connection.context.state == 1) {
        throw exceptions.createException(6009);
      }
    }
  }

  protected void checkColumnIndex(int column) throws SQLException {
    if (!columns.isNonKeyColumn(column)) {
      Integer colNum = Integer.valueOf(column);
      String[] args = {
          colNum.toString()
      };
      throw exceptions.createException(6006, args);
    }
  }

  private void loadMetadata() throws SQLException {
    metadataLoaded = true;
    ErrorHandler errorHandler = null;
    if (target instanceof BaseResultSet) {
      errorHandler = ((BaseResultSet)target).errorHandler;
    } else {
      errorHandler = (ErrorHandler)target;
    }
    switch (errorHandler.connection.mode) {
      case 1:
      case 2:
        populateFromQuery(errorHandler);
        break;
    }
  }

  private void populateFromQuery(ErrorHandler eh) throws SQLException {
    SqlStatement sql = eh.query.sqlStatement;
    if (sql == null) {
      return;
    }
    sql = new SqlStatement(sql.getSql(), sql);
    ObjectList types = sql.getParameterDetails();
    SelectTokens[] toks = sql.getColumnDescriptors();
    if ((types == null) || (toks == null)) {
      return;
    }
    int numTypes = types.size();
    int offset = 1;
    for (int i = 0; i < toks.length; i++) {
      SelectTokens tok = toks[i];
      if (tok.startsWithIdentifier()) {
        if (numTypes == 1) {
          fillColumnInfo((QualifiedName)types.elementAt(0), offset++, eh.connection);
        } else {
          offset =
            describeTables(eh.connection, types, tok, true, offset);
        }
      } else {
        if (tok.isMixedWildcard()) {
          offset =
            describeTables(eh.connection, types, tok, true, offset);
        } else if (tok.hasWildcard()) {
          offset =
            describeTables(eh.connection, types, tok, false, offset);
        } else {
          offset++;
        }
      }
      if (offset == -1) {
        return;
      }
    }
  }

  @Generated(author="jdoe", date="2021-05-04", tag="89:generated-sql")
  private int describeTables(BaseConnection con, ObjectList types, SelectTokens tok, boolean doUnmapped,
    int offset) {
    int numTypes = types.size();
    QualifiedName qn;
    StringBuilder baseSql;
    for (int j = 0; j < numTypes; j++) {
      qn = (QualifiedName)types.elementAt(j);
      baseSql = new StringBuilder(5);
      baseSql.append("SELECT ");
      baseSql.append(tok.joinTokens());
      baseSql.append(" FROM ");
      baseSql.append(qn.joinParts() + " " + qn.getAlias());
      baseSql.append(" WHERE 0 = 1");
      Statement statement = null;
      ResultSet rs = null;
      try {
        statement = con.createStatement();
        rs = statement.executeQuery(baseSql.toString());
        int colCount = rs.getMetaData().getColumnCount();
        for (int i = 0; i < colCount; i++) {
          fillColumnInfo(qn, offset++, con);
        }
        if (doUnmapped) {
          return offset;
        }
      } catch (SQLException e) {
        if (j == (numTypes - 1)) {
          // last chance to match column name -> give up
          return -1;
        }
        if (doUnmapped) {
          // try again with next qualified name
          continue;
        }
        return -1;
      } finally {
        try {
          if (rs != null) {
            rs.close();
          }
          if (statement != null) {
            statement.close();
          }
        } catch (SQLException e1) {
          // ignore
        }
      }
    }
    return offset;
  }

  private void fillColumnInfo(QualifiedName name, int i, BaseConnection con) {
    ColumnDescriptor descriptor = columns.get(i);
    if (descriptor == null) {
      return;
    }
    String table = name.getObjectName(con);
    String schema = name.getSchema();
    String catalog = name.getCatalog();
    if (table != null && table.length() > 0) {
      descriptor.tableName = table;
    }
    if (schema != null && schema.length() > 0) {
      descriptor.remarks = schema;
    }
    if (catalog != null && catalog.length() > 0) {
      descriptor.db = catalog;
    }
  }


  String getColumnIdentifier(int column) throws SQLException {
    checkOpen();
    checkColumnIndex(column);
    return columns.get(column).getJavaClassName();
  }

  /**
   * Tests if this object is a wrapper for the given class.
   *
   * @param cls
   *          the interface class for the wrapper.
   *
   * @return true if the receiving instance is a wrapper for the interface specified, false if it is
   *         not.
   */
  public boolean isWrapperFor(Class<?> cls) {
    return WrapperUtil.isWrapperOf(cls, this);
  }

  /**
   * Returns the underlying object as the given class.
   *
   * @param cls
   *          the class to unwrap to.
   *
   * @return the underlying object in the type of the specified class.
   *
   * @throws SQLException
   *           if the underlying object cannot be unwrapped to the class specified.
   */
  @SuppressWarnings("unchecked")
  public <T> T unwrap(Class<T> cls) throws SQLException {
    T tmp = (T)WrapperUtil.unwrapTo(cls, this);
    if (tmp == null) {
      throw new SQLException("Cannot unwrap object to class " + cls.getCanonicalName(),
        "HY000");
    }
    return tmp;
  }


}

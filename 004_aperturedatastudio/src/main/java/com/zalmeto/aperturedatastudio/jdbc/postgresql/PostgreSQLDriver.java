package com.zalmeto.aperturedatastudio.jdbc.postgresql;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.isql.InteractiveSql;

/**
 * The PostgreSQL driver; URLs look like jdbc:zalmeto:postgresql://host:5432;databaseName=db.
 * Run as a program it starts the interactive SQL tool.
 */
public class PostgreSQLDriver extends BaseDriver {

  static {
    register(new PostgreSQLDriver());
  }

  /** The UI lists the tables outside the system schemas. */
  @Override
  public String getUITestConnectQuery() {
    return "SELECT table_schema, table_name FROM information_schema.tables"
        + " WHERE table_schema NOT IN ('pg_catalog', 'information_schema') ORDER BY 1, 2";
  }

  public static void main(String[] args) {
    new InteractiveSql(new PostgreSQLDriver()).main(args);
  }
}

package com.zalmeto.aperturedatastudio.jdbcspy.postgresql;

import java.sql.Statement;

/**
 * A statement under the spy, as kept by the pooled connection that created it.
 */
public class SpyStatement {

  protected final Statement realStatement;
  protected final SpyLogger spyLogger;

  public SpyStatement(Statement realStatement, SpyLogger spyLogger) {
    this.realStatement = realStatement;
    this.spyLogger = spyLogger;
  }
}

/*
 * Declares a SQL parser that reads input, parses it with an AggregateContext into an
 * ExpressionNode, reports its position and the NativeStatement, and answers int-coded feature
 * checks. Both lookupField and getResult hand back PhoenixException objects rather than throwing
 * them.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ExpressionNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.NativeStatement;

public abstract interface SqlParser
{
  public abstract NativeStatement getStatement();

  public abstract boolean isEnabled(int paramInt);

  /**
   * The exception is returned rather than thrown, so the caller decides whether to throw it.
   */
  public abstract PhoenixException lookupField(String paramString);

  public abstract ExpressionNode parse(AggregateContext paramAggregateContext);

  public abstract void read();

  public abstract int getPosition();

  public abstract PhoenixException getResult();
}

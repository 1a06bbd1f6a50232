/*
 * Declares the contract for a node in an expression tree. A node reports a label, an int kind
 * code, its children and left and right operands, a column index and two AggregateContext types.
 * It can be resolved, bound to a Collation, and evaluated through an AbstractPhoenixAdapter to one
 * value or to an array of values.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.Collation;

public abstract interface ExprNode
{
  /**
   * Kind codes are not in declaration order: COLUMN is 4, OPERATION is 2 and FUNCTION is 3, so
   * compare against the names and never against positions.
   */
  public static final int KIND_NONE = 0;
  public static final int KIND_LITERAL = 1;
  public static final int KIND_COLUMN = 4;
  public static final int KIND_OPERATION = 2;
  public static final int KIND_FUNCTION = 3;

  public abstract String getLabel();

  public abstract boolean matches(ExprNode paramExprNode);

  /**
   * Redeclaring equals adds no obligation, because every class inherits it from Object; matches is
   * the separate comparison this interface adds.
   */
  @Override
  public abstract boolean equals(Object paramObject);

  public abstract int getType();

  public abstract ExprNode[] getChildren();

  public abstract int getColumnIndex();

  public abstract AggregateContext getDataType();

  public abstract AggregateContext getValueType();

  public abstract boolean isTrue();

  public abstract boolean isFalse();

  public abstract boolean isResolved();

  public abstract void resolve();

  public abstract ExprNode getLeft();

  public abstract ExprNode getRight();

  public abstract boolean hasCondition();

  public abstract void setChild(ExprNode paramExprNode);

  public abstract void bind(Collation paramCollation);

  /**
   * Of the evaluate and evaluateAll overloads, only the ones without an AggregateContext declare
   * the checked PhoenixException.
   */
  public abstract Object evaluate(AbstractPhoenixAdapter paramAbstractPhoenixAdapter, AggregateContext paramAggregateContext);

  public abstract Object evaluate(AbstractPhoenixAdapter paramAbstractPhoenixAdapter)
    throws PhoenixException;

  public abstract Object[] evaluateAll(AbstractPhoenixAdapter paramAbstractPhoenixAdapter, AggregateContext paramAggregateContext);

  public abstract Object[] evaluateAll(AbstractPhoenixAdapter paramAbstractPhoenixAdapter)
    throws PhoenixException;

  public abstract boolean isOfType(int paramInt);
}

/*
 * Applies a ValueReader operand to an inner query. The caller chooses the node kind, and that kind
 * drives both the width and the evaluation. evaluate reads constant expressions directly and casts
 * them to the requested type. Any other operand reads its own value.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnRef;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ExpressionNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ValueExpression;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

/**
 * Query node that applies an operand to its inner query.
 */
public class FilterQuery extends DelegatingQuery {

  static String footprint = "$Revision$";

  ValueReader operand;

  public FilterQuery(int kind, QueryNode inner, ValueReader operand) {
    super(kind, inner);
    this.operand = operand;
  }

  @Override
  public int getWidth() {
    // Kind 21 reports width 100; every other kind reports 20.
    switch (kind) {
      case 21:
        return 100;
      default:
        return 20;
    }
  }

  /**
   * Used to retrieve the result of a filter query.
   */
  public Object evaluate(AbstractPhoenixAdapter reader, AggregateContext format)
      throws SqlException {
    // Only a ValueExpression or a constant ColumnRef takes this path, and it is cast to
    // ExpressionNode.
    if (operand instanceof ValueExpression ||
        (operand instanceof ColumnRef && ((ColumnRef) operand).isConstant())) {
      ExpressionNode value = (ExpressionNode) operand;
      // The raw value is returned for kind 27 or an untyped expression; otherwise it is cast to
      // format, which must be a ColumnType, using the adapter's owner session.
      return kind == 27 || value.getDataType().isUntyped() ? value.readObject(reader)
          : ((ColumnType) format).castValue(reader.getOwnerSession(), value.readObject(reader),
              value.getDataType());
    }
    return operand.readValue(reader, format);
  }

  public ValueReader getOperand() throws SqlException {
    return operand;
  }

  public boolean isSupported(int queryType) {
    return operand.isSupported(queryType);
  }

  @Override
  public void accept(QueryVisitor visitor) throws SqlException {
    visitor.accept(this);
  }

  @Override
  public QueryNode copy() {
    // The operand is shared with the copy, not duplicated.
    return new FilterQuery(kind, getInner().copy(), operand);
  }

  @Override
  boolean subsumes(QueryNode query) {
    if (!(query instanceof FilterQuery)) {
      return false;
    }
    FilterQuery filterQuery = (FilterQuery) query;
    // Operands are compared by reference, so two equal but separate operands do not subsume.
    if (filterQuery.kind != kind || filterQuery.getOperand() != getOperand()) {
      return false;
    }
    // Inner queries must have the same kind and the identical column object.
    if (filterQuery.getInner().getKind() != getInner().getKind()
        || filterQuery.getInner().getColumn() != getInner().getColumn()) {
      return false;
    }
    return true;
  }

  @Override
  public boolean matches(AbstractPhoenixAdapter reader) {
    // A missing operand, or one that reads as null, counts as a match.
    if (operand == null) {
      return true;
    }
    Object value = operand.readObject(reader);
    if (value == null) {
      return true;
    }
    return false;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
}

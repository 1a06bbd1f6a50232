package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;

/**
 * An expression of the select list given to the source under a name, with the type of its
 * result (node type 35).
 */
public class TypedNamedExpr extends UnaryNode {

    private final String name;
    private final DataType type;

    public TypedNamedExpr(String name, DataType type, QueryNode expression) {
        super(35, expression);
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }

    public boolean isAggregate() {
        return getChild().isAggregate();
    }

    public void accept(QueryVisitor v) throws PhoenixException {
        v.visit(this);
    }

    public QueryNode copy() {
        return new TypedNamedExpr(name, type, getChild().copy());
    }
}

/*
 * Wraps a child query node with a ValueReader condition and answers questions about that condition
 * for the current row. evaluate reads the condition through the data adapter, and coerces constant
 * values to the requested type. appliesTo holds when there is no condition or it reads null.
 * isSubsumedBy matches another filter on its node type, its condition object and its child's node
 * type and column metadata. copy deep-copies the child but keeps the same condition.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnReference;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.DatabaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Literal;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SessionApi;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * <p/>
 * Universal filter node. Filters all objects not matched by condition.
 */
public class FilterNode extends UnaryNode {

    /**
     * condition (relation) which implements filtering
     */
   
    static String footprint = "$Revision$";
    /**
     * Has package access and is shared by every copy of this node; isSubsumedBy compares it by
     * reference.
     */
    ValueReader condition;

    /**
     * Construct filter node by filter/relation condition and child node
     *
     * @param type      type of relation
     * @param child     node which apply filter
     * @param condition filter condition: relation or filter node
     */
    public FilterNode(int type, QueryNode child, ValueReader condition) {
        super(type, child);
        this.condition = condition;
    }

    /**
     * Returns a fixed count (100 for node type 21, otherwise 20) rather than delegating to the
     * child as UnaryNode does.
     */
    public int countLeaves() {
        switch (nodeType) {
            case 21:
                return 100;
        }
        return 20;
    }

    public Object evaluate(AbstractDataAdapter dataAdapter, ColumnTypeInfo type) throws SqlException {
        // A literal or constant column reference is read through its DatabaseConnection view
        // instead of readObject.
        if (condition instanceof Literal || (condition instanceof ColumnReference && ((ColumnReference) condition).isConstant())) {
            DatabaseConnection l = (DatabaseConnection) condition;
            // Unless the node type is 27 or the value has a date type, the value is coerced from
            // its own SQL type to the requested type using the adapter's owner session, so type
            // must then be an SqlTypes.
            if (nodeType != 27 && !l.getSqlType().isDateType()) {
                SqlTypes atype = (SqlTypes) type;
                return atype.coerce((SessionApi) dataAdapter.getOwnerSession(), l.fetchValue(dataAdapter), l.getSqlType());
            } else {
                return l.fetchValue(dataAdapter);
            }
        } else {
            // Non-constant conditions convert the value to the requested type themselves.
            return condition.readObject(dataAdapter, type);
        }
    }

    /**
     * Get condition (filter) which implements filtering
     *
     * @return filter condition
     */
    public ValueReader getCondition() throws SqlException {
        return condition;
    }

    public boolean isNullAt(int index) {
        return condition.isIndexFilterable(index);
    }

    public void accept(QueryVisitor v) throws SqlException {
        v.visit(this);
    }

    public QueryNode copy() {
        // The new node shares this condition, so the copy still satisfies isSubsumedBy against the
        // original.
        return new FilterNode(nodeType, getChild().copy(), condition);
    }

    boolean isSubsumedBy(QueryNode superNode) {
        if (!(superNode instanceof FilterNode)) return false;
        FilterNode superFilter = (FilterNode) superNode;
        if (superFilter.nodeType != this.nodeType) return false;
        // Comparison is by identity, so two equal but distinct condition objects do not match.
        if (superFilter.getCondition() != this.getCondition()) return false;
        if (superFilter.getChild().getNodeType() != this.getChild().getNodeType()) return false;
        if (superFilter.getChild().getColumnMeta() != this.getChild().getColumnMeta()) return false;
        return true;
    }

    public boolean appliesTo(AbstractDataAdapter adapter) {
        if (condition == null) return true;
        if (condition.readValue(adapter) == null) return true;
        return false;
    }

    /** {@inheritDoc} */
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * <p/>
 * A leaf node that stands in for a reference to a table column.
 */
public class MetadataRefNode extends LeafNode {
    
    static String footprint = "$Revision$";

    /**
     * The column being referenced
     */

    private final ColumnMetadata2 table;

    /**
     * @param table the column being referenced
     */
    public MetadataRefNode (ColumnMetadata2 table) {
        // Node type 34 is fixed for every column reference. FilterNode.isSubsumedBy compares child
        // node types, so this value must stay stable.
        super (34);
        this.table = table;
    }

    /** {@inheritDoc} */

    public ColumnMetadata2 getColumnMeta() {
        return table;
    }

    /** 
     * {@link QueryVisitor#visit}
     */

    public void accept (QueryVisitor v) throws SqlException {
        v.visit(this);
    }

    /** {@inheritDoc} */

    public int countLeaves() {
        return 1;
    }

    /** {@inheritDoc} */

    public QueryNode copy() {
        // The copy shares the same column metadata object, so identity checks on getColumnMeta
        // still match the original.
        return new MetadataRefNode(table);
    }

    /** {@inheritDoc} */
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }
}// class MetadataRefNode

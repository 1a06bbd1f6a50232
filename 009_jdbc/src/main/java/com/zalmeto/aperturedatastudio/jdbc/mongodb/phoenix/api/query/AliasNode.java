package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableRelation;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * <p>
 * Alias node assigns an alias to its child node.
 */

public class AliasNode extends UnaryNode {
    
    static String footprint = "$Revision$";
    /**
     * Column name alias
     */

    private final TableRelation alias;

    /**
     * Construct assignment node by child node and alias column reference
     *
     * @param child should be column name
     * @param alias return result column name
     */
    public AliasNode(QueryNode child, TableRelation alias) {
        // Node type 33. BindVisitor leaves alias nodes untouched, so an alias is not wrapped again
        // on a later pass.
        super(33, child);
        this.alias = alias;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    public void accept(QueryVisitor v) throws SqlException {
        v.visit(this);
    }

    /**
     * @return node alias
     */
    public TableRelation getAlias() {
        return alias;
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     */
    public QueryNode copy() {
        // The child subtree is copied, but the alias metadata object is shared with the copy.
        return new AliasNode(getChild().copy(), alias);
    }

    /** {@inheritDoc} */
    public Object clone() throws CloneNotSupportedException
    {
        return copy();
    }

}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableRelation;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * Class BindVisitor.
 * Wraps the children of the visited nodes in alias nodes for the bind alias
 */
public class BindVisitor extends QueryVisitor {
    static String footprint = "$Revision$";
    /**
     * Every wrapped child receives this same alias object.
     */
    private TableRelation bindAlias;

    /**
     * Create tree visitor instance
     * @param bindAlias bind alias
     */
    public BindVisitor(TableRelation bindAlias) {
        this.bindAlias = bindAlias;
    }

    /**
     * Visit child node
     * @param child child node
     * @return processed child node
     * @throws SqlException
     */
    public QueryNode visitChild(QueryNode child) throws SqlException {
        // A null child is returned as null without visiting. Otherwise the same node is returned,
        // not a replacement.
        if (child == null) {
            return null;
        }
        child.accept(this);
        return child;
    }

    /**
     * @param andNode node
     * @throws SqlException
     */
    public void visit(AndNode andNode) throws SqlException {
         // And and composite nodes are only traversed; their children get wrapped by their own
         // visit methods.
         for (int i=0; i<andNode.getChildCount(); i++) {
             andNode.getChild(i).accept(this);
         }
    }
  
    public void visit(OrNode compositeNode) throws SqlException {
        for (int i=0; i < compositeNode.getChildCount(); i++) {
            compositeNode.getChild(i).accept(this);
        }
    }


    public void visit(FilterNode filter) throws SqlException {
        // Unary nodes wrap their child in an AliasNode instead of recursing, so nodes below the
        // first unary node are not visited.
        filter.wrap(bindAlias);
    }

 
    public void visit(ListNode list) throws SqlException {
        list.wrap(bindAlias);
    }

   
    public void visit(SortNode sort) throws SqlException {
        sort.wrap(bindAlias);
    }

    
    public void visit(ProjectionNode projection) throws SqlException {
        projection.wrap(bindAlias);
    }

   
    /**
     * Parentheses are not wrapped; the visitor passes through to the child.
     */
    public void visit(ParenNode paren) throws SqlException {
        paren.getChild().accept(this);
    }


    /**
     * Alias and column-reference nodes are left unchanged.
     */
    public void visit(AliasNode alias)  throws SqlException {
    }

   
    public void visit(MetadataRefNode meta) throws SqlException {
    }

    
    public void visit(TypedNamedExpr typedNamedExpr) throws SqlException {
        typedNamedExpr.wrap(bindAlias);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

/**
 * Callback class that has a visit method for each acceptable type of query node
 * 
 */

public abstract class QueryVisitor {

    static String footprint = "$Revision$";

    /**
     * There is one overload per node type, and each node's accept picks the overload by its own
     * static type. A new node type therefore needs a new method here. Only literal nodes get a
     * default empty visit, so subclasses need not handle them.
     */
    public abstract void visit(AndNode a) throws PhoenixException;

    
    /**
     * @param c node
     */
    public abstract void visit(OrNode c) throws PhoenixException;

    /**
     * @param f node
     */
    public abstract void visit(FilterNode f) throws PhoenixException;

    /**
     * @param l node
     */
    public abstract void visit(ListNode l) throws PhoenixException;

    /**
     * @param s node
     */
    public abstract void visit(SortNode s) throws PhoenixException;

    
    /**
     * @param p node
     */
    public abstract void visit(ProjectionNode p) throws PhoenixException;

    /**
     * @param p node
     */
    public abstract void visit(ParenNode p) throws PhoenixException;

    /**
     * @param a node
     */
    
    public abstract void visit(AliasNode a) throws PhoenixException;

    
    
    /**
     * @param m node
     */
    public abstract void visit(MetadataRefNode m) throws PhoenixException;

    /**
     * @param e node
     */
    public abstract void visit(TypedNamedExpr e) throws PhoenixException;

    /**
     * @param l node
     */
    public void visit(LiteralNode l) throws PhoenixException {
    }
    
}// class QueryVisitor

package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

/**
 * Unlinks the nodes of a tree so that none keeps another alive.
 */
public class StatementCloser {

    private BaseExceptions exceptions;

    public void setExceptions(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    public void release(ParseNode node) {
        if (node == null) {
            return;
        }
        ParseNode c = node.child;
        while (c != null) {
            ParseNode next = c.next;
            release(c);
            c = next;
        }
        node.child = null;
        node.next = null;
        node.parent = null;
    }
}

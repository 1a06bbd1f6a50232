package com.zalmeto.aperturedatastudio.jdbc.informix.base;

/**
 * The request a {@link BaseSQLTreeTraversalVisitor} visits the SQL tree for.
 */
public interface RequestContext {
    public static final String revision = "$Revision$";
}

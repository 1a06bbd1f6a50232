/*
 * Bundles several schema errors into one SchemaException with its own message, source name and
 * code; the bundled errors are read back by count and by index in the order of kids.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.error;

/**
 * Encapsulates multiple errors into a single error.
 */
public class ColumnGroup extends SchemaException {
    static String revision = "$Revision$";
    
    private final SchemaException[] children;
    
    public ColumnGroup(String msg, String schema, int err, SchemaException[] kids) {
        super(msg, schema, err);
        children = kids;
    }
    
    public int getChildCount() {
        return children.length;
    }
    
    /**
     * Valid indexes run from 0 to getChildCount() - 1.
     */
    public SchemaException getChild(int index) {
        return children[index];
    }
}

package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.IdentifierQuoter;

/**
 * The name of a database object: its name, the name it is shown with, the form it takes in SQL
 * text and the schema it belongs to (null for a schema).
 */
public class SchemaRef extends AccessControl.Grant {
    public final String displayName;
    /** The name as written in SQL, quoted when it is no regular identifier. */
    public final String schemaName;
    public final SchemaRef schema;

    public SchemaRef(String name, SchemaRef schema) {
        super(name, schema);
        this.displayName = name;
        this.schemaName = IdentifierQuoter.getInstance().quote(name);
        this.schema = schema;
    }
}

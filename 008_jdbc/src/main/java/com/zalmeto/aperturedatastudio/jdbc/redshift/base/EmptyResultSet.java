package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

/**
 * A catalog row that contributes nothing to the metadata result.
 */
public class EmptyResultSet extends ResultSetColumn
{
    public EmptyResultSet()
    {
        super(null);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

/**
 * The type of a property's value; SECRET values are held as char arrays.
 */
public enum PropertyType
{
    STRING,
    SECRET,
    INTEGER,
    BOOLEAN
}

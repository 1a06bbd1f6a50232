package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

/**
 * The kind of value a property expects.
 */
public enum PropertyValueKind
{
    TEXT,
    CHOICE,
    FILE_PATH
}

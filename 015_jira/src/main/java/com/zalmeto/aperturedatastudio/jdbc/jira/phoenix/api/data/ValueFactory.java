package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data;

/**
 * Makes framework values from raw text.
 */
public class ValueFactory
{
    public static final ValueFactory DEFAULT = new ValueFactory();

    /** A raw text value; null stays null. */
    public Object fromString(String text)
    {
        return text;
    }
}

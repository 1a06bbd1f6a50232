package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props;

final class ValueBuffers
{
    private ValueBuffers() {}

    /** The value gathered so far by the connection string parser. */
    static String toValueString(StringBuilder buffer)
    {
        return buffer.toString();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.db2.drda.datatypes;

import com.zalmeto.aperturedatastudio.jdbc.db2.drda.DrdaConnection;

/**
 * Same as XmlType but reports type code 196; size is set again to 988.
 */
public class NullableXmlType extends XmlType {
    private static String footprint = "$Revision$";

    public NullableXmlType(DrdaConnection conn) {
        super(conn);
        this.typeCode = 196;
        this.size = 988;
    }

}

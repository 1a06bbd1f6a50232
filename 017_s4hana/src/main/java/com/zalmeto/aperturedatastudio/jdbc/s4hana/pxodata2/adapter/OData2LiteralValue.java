package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata2.adapter;

/** A value already formatted as an OData2 URI literal, to be written into a request as it is. */
public class OData2LiteralValue {
    private final String literal;

    public OData2LiteralValue(String literal) {
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props;

/**
 * The kind of value a connection property holds. A SECRET holds characters that are kept out of
 * logs; an ENUM holds one of the names its definition lists.
 */
public enum OptionType {
    STRING, SECRET, BOOLEAN, INTEGER, LONG, DOUBLE, ENUM;

    /** The type of the stored value: text for SECRET and ENUM, otherwise the kind itself. */
    public OptionType valueType() {
        return (this == SECRET || this == ENUM) ? STRING : this;
    }
}

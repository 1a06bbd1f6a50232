package com.zalmeto.aperturedatastudio.jdbc.sharepoint.pxodata.adapter;

/** Whether a property is a parameter of the service's function, and how it must be given. */
public enum ParameterMode {
    NONE(null),
    OPTIONAL("optional"),
    REQUIRED("required");

    private final String xmlValue;

    ParameterMode(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return xmlValue;
    }

    /** The mode written as the value; an absent or unknown value is NONE. */
    public static ParameterMode fromXmlValue(String value) {
        for (ParameterMode mode : values()) {
            if (mode.xmlValue != null && mode.xmlValue.equals(value)) {
                return mode;
            }
        }
        return NONE;
    }
}

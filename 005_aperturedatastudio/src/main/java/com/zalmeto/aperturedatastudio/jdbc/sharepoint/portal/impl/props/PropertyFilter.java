package com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props;

/** Normalizes the value given for an option before it is checked and used. */
public interface PropertyFilter {
    String apply(String value);
}

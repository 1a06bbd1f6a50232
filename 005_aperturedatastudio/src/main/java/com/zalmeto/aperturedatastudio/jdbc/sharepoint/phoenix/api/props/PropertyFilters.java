package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.api.props;

import com.zalmeto.aperturedatastudio.jdbc.sharepoint.portal.impl.props.PropertyFilter;

/** Filters shared by the option templates. */
public final class PropertyFilters {
    private PropertyFilters() { }

    /** A suffix choice is taken without surrounding blanks. */
    public static final PropertyFilter SuffixFilter = String::trim;
}

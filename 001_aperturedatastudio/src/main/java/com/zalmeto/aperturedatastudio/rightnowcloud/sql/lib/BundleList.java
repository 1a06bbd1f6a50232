package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import java.util.ArrayList;

/**
 * The loaded resource bundles, in the order they were loaded; an index stays valid.
 */
public class BundleList extends ArrayList<Object> {

    public BundleList() {
    }

    /** With minimize the list starts at the smallest capacity. */
    public BundleList(boolean minimize) {
        super(minimize ? 1 : 10);
    }
}

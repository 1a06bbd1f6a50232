package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;

/**
 * The connection properties a driver reports through Driver.getPropertyInfo, in the order their
 * definitions were loaded.
 */
public class BaseDriverPropertyInfos extends ArrayList<DriverPropertyInfo> {

    private static final long serialVersionUID = 1L;

    /** Adds the property; choices may be null. */
    public void add(String name, String value, String[] choices) {
        DriverPropertyInfo info = new DriverPropertyInfo(name, value);
        info.choices = choices;
        add(info);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * The DriverPropertyInfo entries a driver reports for its connection properties, in the order
 * they were added.
 */
public class BaseDriverPropertyInfos {

    private final List<DriverPropertyInfo> infos = new ArrayList<>();

    public void add(DriverPropertyInfo info) {
        infos.add(info);
    }

    public DriverPropertyInfo[] toArray() {
        return infos.toArray(new DriverPropertyInfo[0]);
    }
}

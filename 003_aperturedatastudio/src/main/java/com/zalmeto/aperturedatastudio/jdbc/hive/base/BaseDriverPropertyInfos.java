package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The connection properties a driver describes for Driver.getPropertyInfo, in the order added.
 * Each shows the caller's value (matched ignoring case) or else its default.
 */
public class BaseDriverPropertyInfos {
    private final List<DriverPropertyInfo> infos = new ArrayList<>();
    private final Properties given;

    public BaseDriverPropertyInfos(Properties given) {
        this.given = given == null ? new Properties() : given;
    }

    public void addProperty(String name, String description, String defaultValue, String[] choices, boolean required) {
        String value = defaultValue;
        for (String key : given.stringPropertyNames()) {
            if (key.equalsIgnoreCase(name)) value = given.getProperty(key);
        }
        DriverPropertyInfo info = new DriverPropertyInfo(name, value);
        info.description = description;
        info.choices = choices;
        info.required = required;
        infos.add(info);
    }

    public DriverPropertyInfo[] toArray() {
        return infos.toArray(new DriverPropertyInfo[0]);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.rightnowbase;

import java.sql.DriverPropertyInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * The connect options a driver offers, as Driver.getPropertyInfo reports them.
 */
public class LoginOptions {

    private final List<DriverPropertyInfo> options = new ArrayList<DriverPropertyInfo>();

    public void addOption(String name, String description, String defaultValue, String[] choices, boolean required) {
        DriverPropertyInfo info = new DriverPropertyInfo(name, defaultValue);
        info.description = description;
        info.choices = choices;
        info.required = required;
        options.add(info);
    }

    /** The options, each with the value the connect properties give it or else its default. */
    public DriverPropertyInfo[] toPropertyInfo(ConnectionProperties props) {
        DriverPropertyInfo[] result = new DriverPropertyInfo[options.size()];
        for (int i = 0; i < result.length; i++) {
            DriverPropertyInfo stored = options.get(i);
            DriverPropertyInfo info = new DriverPropertyInfo(stored.name, stored.value);
            info.description = stored.description;
            info.choices = stored.choices;
            info.required = stored.required;
            String value = props.getProperty(info.name);
            if (value != null)
                info.value = value;
            result[i] = info;
        }
        return result;
    }
}

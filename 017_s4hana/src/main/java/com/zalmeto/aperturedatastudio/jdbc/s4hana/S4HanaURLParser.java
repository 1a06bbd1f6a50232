package com.zalmeto.aperturedatastudio.jdbc.s4hana;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseURLParser;

/**
 * Reads jdbc:zalmeto:s4hana:[service root][;name=value]...: a first part that is not a pair (its
 * '=' after "://", if any) is the ServiceURL, the pairs are connection properties.
 */
public class S4HanaURLParser implements BaseURLParser {

    @Override
    public boolean parse(String driverCode, String url, BaseConnectionProperties props) {
        if (url == null || !url.regionMatches(true, 0, S4HanaDriver.URL_PREFIX, 0, S4HanaDriver.URL_PREFIX.length())) {
            return false;
        }
        String[] parts = url.substring(S4HanaDriver.URL_PREFIX.length()).split(";");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            int scheme = parts[i].indexOf("://");
            if (i == 0 && !parts[i].isEmpty() && (eq < 0 || scheme >= 0 && scheme < eq)) {
                props.setProperty("ServiceURL", parts[i]);
            } else if (eq > 0) {
                props.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
            }
        }
        return true;
    }
}

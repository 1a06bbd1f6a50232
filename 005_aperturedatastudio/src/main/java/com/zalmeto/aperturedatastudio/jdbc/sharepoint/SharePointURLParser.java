package com.zalmeto.aperturedatastudio.jdbc.sharepoint;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseURLParser;

/**
 * Reads jdbc:zalmeto:sharepoint:[service root][;name=value]...: the service root is the
 * ServiceURL, the pairs are connection properties.
 */
public class SharePointURLParser implements BaseURLParser {

    @Override
    public boolean parse(String driverCode, String url, BaseConnectionProperties props) {
        if (url == null || !url.regionMatches(true, 0, SharePointDriver.URL_PREFIX, 0, SharePointDriver.URL_PREFIX.length())) {
            return false;
        }
        String[] parts = url.substring(SharePointDriver.URL_PREFIX.length()).split(";");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (i == 0 && !parts[i].isEmpty() && (eq < 0 || parts[i].contains("://"))) {
                props.setProperty("ServiceURL", parts[i]);
            } else if (eq > 0) {
                props.setProperty(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1));
            }
        }
        return true;
    }
}

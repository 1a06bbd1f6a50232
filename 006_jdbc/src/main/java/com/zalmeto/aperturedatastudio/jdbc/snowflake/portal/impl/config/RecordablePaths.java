package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import java.util.Locale;

/** The request paths a debug recording keeps: the driver's own requests, not the UI's static files and help pages. */
final class RecordablePaths {

    private static final String[] STATIC_SUFFIXES = { ".html", ".htm", ".js", ".css", ".png", ".gif", ".jpg", ".svg", ".ico", ".woff", ".woff2", ".map" };

    private RecordablePaths() {
    }

    static boolean isRecordable(String path) {
        if (path == null)
            return false;
        String p = path.toLowerCase(Locale.ROOT);
        int query = p.indexOf('?');
        if (query >= 0)
            p = p.substring(0, query);
        if (p.startsWith("/help/"))
            return false;
        for (String suffix : STATIC_SUFFIXES)
            if (p.endsWith(suffix))
                return false;
        return true;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.utils.DateUtils;

import java.util.Date;
import java.util.Locale;

/**
 * Reads how long a response may be served from the cache: Cache-Control (no-store, no-cache,
 * max-age, s-maxage) first, then Expires.
 */
public final class CacheHeaders {

    /** Returned when the response names no expiry. */
    public static final long NO_EXPIRY = Long.MIN_VALUE + 1;

    private CacheHeaders() {
    }

    /** The time (ms since the epoch) the response expires, 0 when it must not be reused, or NO_EXPIRY. */
    public static long getExpiryTime(HttpResponse response) {
        long now = System.currentTimeMillis();
        for (Header h : response.getHeaders("Cache-Control")) {
            for (String part : h.getValue().split(",")) {
                String p = part.trim().toLowerCase(Locale.ROOT);
                if (p.equals("no-store") || p.equals("no-cache")) {
                    return 0;
                }
                if (p.startsWith("max-age=") || p.startsWith("s-maxage=")) {
                    try {
                        long seconds = Long.parseLong(p.substring(p.indexOf('=') + 1).replace("\"", "").trim());
                        return now + Math.max(0, seconds) * 1000L;
                    } catch (NumberFormatException e) {
                        return 0;
                    }
                }
            }
        }
        Header expires = response.getFirstHeader("Expires");
        if (expires != null) {
            Date date = DateUtils.parseDate(expires.getValue());
            // An unparseable Expires value (such as "0") means already expired.
            return date == null ? 0 : date.getTime();
        }
        return NO_EXPIRY;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * The connection a portal request names.
 */
public final class ConnectionConfig {

    private ConnectionConfig() {
    }

    /**
     * The JDBC URL of a request: its connection string dv (else the dv parameter of the request
     * path), prefixed with the driver's URL start unless it already is a jdbc: URL.
     */
    public static String buildUrl(BaseDriver driver, String path, String dv) {
        if ((dv == null || dv.isEmpty()) && path != null && path.indexOf('?') >= 0) {
            for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
                if (pair.startsWith("dv=")) {
                    dv = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
                }
            }
        }
        if (dv == null) {
            dv = "";
        }
        return dv.regionMatches(true, 0, "jdbc:", 0, 5) ? dv : driver.getDriverFullName() + dv;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;

/**
 * Helpers of the portal's request threads: sleeping, and the page a UI request starts on.
 */
public final class ThreadUtils {

    private ThreadUtils() {
    }

    /**
     * Sleeps for millis milliseconds. An interrupt ends the sleep early and is kept on the thread
     * for the caller to see.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The page the configuration UI opens with: the requested page, else the driver's launch
     * path, else odbc.html for ODBC callers and jdbc.html for the rest.
     */
    public static String getLaunchPage(BaseDriver driver, Caller caller, String requested) {
        String page = requested;
        if (page == null && driver != null) {
            page = driver.getUILaunchPath();
        }
        if (page == null) {
            page = caller == Caller.ODBC ? "odbc.html" : "jdbc.html";
        }
        return page;
    }
}

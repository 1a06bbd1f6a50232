/*
 * When the "safari" parameter equals "true" exactly, stores a "timeout" of 3600 in the caller's
 * parameter map; in every case it replies with the same fixed JSON success body.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseDriver;

import java.util.Map;

/**
 * Safari Timeout Handler
 */
public class SafariTimeoutHandler {
    private final BaseDriver driver;
    private final Caller caller;
    
    SafariTimeoutHandler(BaseDriver d, Caller caller) {
        this.driver = d;
        this.caller = caller;
    }

    public com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.Response applySafariTimeout(Map<String, String> parms) {
        if (isSafari(parms)) {
            final int SAFARI_TIMEOUT = 3600;
            // The value is written into the map passed in, so the map must be mutable, and the
            // code holding it sees the new timeout afterwards.
            parms.put("timeout", Integer.toString(SAFARI_TIMEOUT));
        }
        return new com.zalmeto.aperturedatastudio.jdbc.oracle.portal.impl.util.Response().status(200).mime(MIME.JSON).body("{\"success\":true}");
    }
    
    private boolean isSafari(Map<String, String> parms) {
        String result = parms.get("safari");
        // Case-sensitive and null-safe: "TRUE" or a missing parameter leaves the timeout
        // unchanged.
        return "true".equals(result);
    }
    
}

/*
 * Answers with a fixed JSON success body. When safari is "true" it first writes a timeout of 3600
 * into the given params map, so code that later reads the same map sees the change.
 */
package com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.postgresql.portal.impl.util.HttpResponse;

import java.util.Map;

public class SafariTimeoutHandler {
    private final BaseDriver driver;
    private final Caller caller;

    SafariTimeoutHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /**
     * Raises the timeout parameter for Safari clients and answers with a success response.
     */
    public HttpResponse handle(Map<String, String> params) {
        if(isSafari(params)) {
            params.put("timeout", Integer.toString(3600));
        }
        return new HttpResponse()
                .status(200)
                .mime(MIME.JSON)
                .text("{\"success\":true}");
    }

    private boolean isSafari(Map<String, String> params) {
        // The comparison is case-sensitive, so "TRUE" or a missing parameter does not match.
        return "true".equals(params.get("safari"));
    }
}

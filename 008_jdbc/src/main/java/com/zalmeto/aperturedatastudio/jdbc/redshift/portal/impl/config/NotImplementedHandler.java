/*
 * Answers every request with a bare 501 status and ignores the parameters. It sets no content type
 * or body, and it uses neither the driver nor the caller it holds.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.util.Map;

/** Always answers with 501 Not Implemented. */
public class NotImplementedHandler {

    private final BaseDriver driver;
    private final Caller caller;

    NotImplementedHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public ResponseBuilder handle(Map<String, String> params) {
        return new ResponseBuilder().status(501);
    }
}

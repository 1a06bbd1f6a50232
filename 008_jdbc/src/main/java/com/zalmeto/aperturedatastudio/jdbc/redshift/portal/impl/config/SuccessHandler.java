/*
 * Answers every request with status 200 and the fixed JSON body {"success":true}, ignoring the
 * parameters and never touching the driver or a database.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.util.Map;

/**
 * Extremely simple service that just always returns a successful response.
 */
public class SuccessHandler {

    private final BaseDriver driver;
    private final Caller     caller;

    SuccessHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public ResponseBuilder handle(Map<String, String> params) {
        return new ResponseBuilder()
                .status(200)
                .contentType(MIME.JSON)
                .body("{\"success\":true}");
    }
}

package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.util.Map;

/**
 * Answers /changeTimeout; the caller then applies the "timeout" parameter it finds in the map.
 */
public class ChangeTimeoutHandler {

    private final BaseDriver driver;
    private final Caller     caller;

    ChangeTimeoutHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public ResponseBuilder handle(Map<String, String> params) {
        return new ResponseBuilder()
                .status(200)
                .contentType(MIME.JSON)
                .body("{\"success\":true,\"timeout\":" + Integer.parseInt(params.get("timeout")) + "}");
    }
}

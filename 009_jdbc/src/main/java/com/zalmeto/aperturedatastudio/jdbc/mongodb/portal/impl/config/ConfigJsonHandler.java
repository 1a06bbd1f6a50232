/*
 * Serves the driver's configuration JSON resource with status 200. ODBC callers get the ODBC file
 * and every other caller gets the JDBC file; the remaining URI does not change which file is sent.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

import java.io.IOException;

public class ConfigJsonHandler {
    private final BaseDriver driver;
    private final Caller caller;

    ConfigJsonHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder handle(String uriRemaining) throws IOException {
        return new ResponseBuilder().status(200).mime(MIME.JSON).resource(driver, caller == Caller.ODBC ? "odbcConfig.json" : "jdbcConfig.json");
    }
}

package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

import java.io.IOException;

public class ConfigFileHandler {
    private final BaseDriver driver;
    private final Caller caller;

    ConfigFileHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder handle(String path) throws IOException {
        return new ResponseBuilder().setStatus(200).setMimeType(MIME.JSON).setResource(driver, caller == Caller.ODBC ? "odbcConfig.json" : "jdbcConfig.json");
    }
}

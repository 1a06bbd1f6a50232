/*
 * Serves the same HTML page for every request and ignores the parameters: the response has status
 * 200, an HTML content type, and the bye.html resource as its body.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.io.IOException;
import java.util.Map;

/**
 * Serves the goodbye page.
 */
public class GoodbyeHandler {

    private final BaseDriver driver;
    private final Caller caller;

    GoodbyeHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /**
     * This service just returns a "Good Bye" page.
     *
     * @param params Not used.
     */
    public ResponseBuilder handle(Map<String, String> params)
            throws IOException {
        // ResponseBuilder.resource resolves the page name against the given driver.
        return new ResponseBuilder()
                .status(200)
                .contentType(MIME.HTML)
                .resource(this.driver, "bye.html");
    }
}

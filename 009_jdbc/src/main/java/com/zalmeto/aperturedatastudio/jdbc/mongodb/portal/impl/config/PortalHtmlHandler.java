/*
 * Returns the gzipped portal web page resource, loaded through the driver, as HTML with status 200
 * for whatever URI is passed in.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

import java.io.IOException;

public class PortalHtmlHandler {

    private final BaseDriver driver;
    private final Caller caller;

    PortalHtmlHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public ResponseBuilder handle(String uri) throws IOException {
        return new ResponseBuilder().status(200).mime(MIME.HTML).resource(driver, "portal-web.html.gz");
    }
}

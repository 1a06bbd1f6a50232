package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the configuration UI's page (portal-web.html) for the JDBC and ODBC launch pages.
 */
public class PageHandler {

    private final BaseDriver driver;
    private final Caller caller;

    PageHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    PortalResponse handle(String path) throws IOException {
        try {
            return new PortalResponse().withStatus(200).withMIME(MIME.HTML).withEntity(ImageHandler.resource(driver, "portal-web.html"));
        } catch (FileNotFoundException e) {
            return ImageHandler.notFound("portal-web.html");
        }
    }
}

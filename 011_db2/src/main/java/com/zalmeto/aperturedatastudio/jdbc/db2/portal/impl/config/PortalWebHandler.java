package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

import java.io.IOException;

public class PortalWebHandler {
    private final BaseDriver driver;
    private final Caller caller;

    PortalWebHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public ResponseBuilder handle(String address) throws IOException {
        return new ResponseBuilder().setStatus(200).setMimeType(MIME.HTML).setResource(driver, "portal-web.html.gz");
    }
}

package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

import java.io.IOException;

public class UiResourceHandler {
    private final BaseDriver driver;
    private final Caller caller;

    UiResourceHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public ResponseBuilder handle(String path) throws IOException {
        for (String resource : driver.getUIResources()) {
            if (resource.endsWith(".gz")) {
                resource = resource.substring(0, resource.length() - 3);
            }
            if (path.endsWith(resource)) {
                return new ResponseBuilder().setMimeType(MIME.fromFile(resource)).setResource(driver, resource).setStatus(200);
            }
        }
        return null;
    }
}

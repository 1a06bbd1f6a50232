/*
 * Serves UI files that the driver lists as resources, choosing one by matching the end of the
 * request URI.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

import java.io.IOException;

public class UiResourceHandler{

    private final BaseDriver driver;
    private final Caller caller;

    UiResourceHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public ResponseBuilder handle(String uri) throws IOException {
        // A listed name loses any trailing ".gz" before matching, so "app.js.gz" serves
        // "/ui/app.js". The first match wins, the MIME type comes from the stripped name, and no
        // match returns null.
        for (String s : driver.getUIResources()) {
            if (s.endsWith(".gz")) {
                s = s.substring(0, s.length() - 3);
            }
            if (uri.endsWith(s)) {
                return new ResponseBuilder().mime(MIME.fromFile(s)).resource(driver, s).status(200);
            }
        }
        return null;
    }
}

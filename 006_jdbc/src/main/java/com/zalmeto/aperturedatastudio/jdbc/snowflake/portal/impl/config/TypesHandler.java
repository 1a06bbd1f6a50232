package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;

/**
 * Answers /types: the driver's type metadata as JSON.
 */
public class TypesHandler {

    private final BaseDriver driver;
    private final Caller caller;

    TypesHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    PortalResponse respond() {
        return new PortalResponse().withStatus(200).withMIME(MIME.JSON).withText(String.valueOf(driver.commandTypeMetadata()));
    }
}

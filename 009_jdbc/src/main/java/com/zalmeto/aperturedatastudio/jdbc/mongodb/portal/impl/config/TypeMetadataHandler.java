/*
 * Returns the driver's type metadata as a JSON response with status 200. The command's result is
 * cast to JSONObject, so any other result type raises ClassCastException here.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

public class TypeMetadataHandler {

    private final BaseDriver driver;
    private final Caller caller;

    TypeMetadataHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder typeMetadataResponse() {
        JSONObject json = (JSONObject)driver.commandTypeMetadata();
        return new ResponseBuilder().status(200).mime(MIME.JSON).json(json);
    }
}

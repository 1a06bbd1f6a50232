/*
 * Wraps a JSON object supplied by the caller in a response with the JSON MIME type and status 200,
 * adding nothing to the object itself.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

public class JsonResponseHandler {

    private final BaseDriver driver;
    private final Caller caller;

    JsonResponseHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder jsonResponse(JSONObject retObj) {
        return new ResponseBuilder().mime(MIME.JSON).json(retObj).status(200);
    }
}

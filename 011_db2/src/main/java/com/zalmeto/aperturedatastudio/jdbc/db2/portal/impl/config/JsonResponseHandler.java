package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

public class JsonResponseHandler {
    private final BaseDriver driver;
    private final Caller caller;

    JsonResponseHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder jsonResponse(JSONObject jsonObject) {
        return new ResponseBuilder().setMimeType(MIME.JSON).setJson(jsonObject).setStatus(200);
    }
}

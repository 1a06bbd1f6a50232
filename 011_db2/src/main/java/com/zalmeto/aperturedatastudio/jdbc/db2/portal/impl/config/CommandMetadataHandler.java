package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

public class CommandMetadataHandler {
    private final BaseDriver driver;
    private final Caller caller;

    CommandMetadataHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder metadataResponse() {
        final JSONObject suTypes = (JSONObject) driver.commandTypeMetadata();
        return new ResponseBuilder().setStatus(200).setMimeType(MIME.JSON).setJson(suTypes);
    }
}

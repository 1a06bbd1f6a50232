package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyErrorWrapper;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers POST /validate: reads the connection string dv with the driver's properties and reports
 * each problem found (name, value, problem).
 */
public class ValidateHandler {

    private final BaseDriver driver;
    private final Caller caller;

    ValidateHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    PortalResponse validate(Map<String, String> parms) throws IOException {
        Map<String, IssueAPI> issues = new LinkedHashMap<>();
        String dv = parms.get("dv");
        driver.getDriverProperties(dv == null ? "" : dv, issues);
        JSONObject result = new JSONObject();
        result.put("success", issues.isEmpty());
        result.put("issues", PropertyErrorWrapper.toJsonObject(issues));
        return new PortalResponse().withStatus(200).withMIME(MIME.JSON).withText(result.toString());
    }
}

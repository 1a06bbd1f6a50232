/*
 * Answers a request for driver properties. It reads the version from the request parameters and
 * lets the driver fill an insertion-ordered map for that version. It then converts the map with
 * Issue.problemsToJson and returns the result as a 200 JSON response.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.props.Issue;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DriverPropertiesHandler {

    private final BaseDriver driver;
    private final Caller caller;

    DriverPropertiesHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    // Return the driver properties for the driver version given in "dv", as JSON.
    public ResponseBuilder handle(Map<String, String> params)
            throws IOException {

        // A missing parameter gives null, which is handed to the driver unchanged.
        String version = params.get("dv");

        LinkedHashMap driverProps = new LinkedHashMap<>();
        // The driver fills the map in place; this call returns nothing.
        driver.getDriverProperties(version, driverProps);

        JSONObject output = Issue.problemsToJson(driverProps);

        return new ResponseBuilder()
                .status(200)
                .contentType(MIME.JSON)
                .json(output);
    }

}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.InputSource;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/**
 * Answers /about: the driver's name, version (with the build id of its properties file) and the
 * place it was loaded from.
 */
public class AboutHandler {

    private final BaseDriver driver;
    private final Caller caller;

    AboutHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    PortalResponse respond() {
        String name = driver.getDriverRootName();
        String buildId;
        try {
            buildId = new InputSource(driver.getClass(), name.toLowerCase() + ".properties").loadProperties().getProperty("buildid");
        } catch (Exception e) {
            buildId = null;
        }
        String location;
        try {
            location = new File(URLDecoder.decode(driver.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(),
                    StandardCharsets.UTF_8)).getAbsolutePath();
        } catch (RuntimeException e) {
            location = "";
        }
        JSONArray years = new JSONArray();
        years.put(Calendar.getInstance().get(Calendar.YEAR));
        JSONObject about = new JSONObject();
        about.put("Name", name);
        about.put("Version", driver.getMajorVersion() + "." + driver.getMinorVersion() + "."
                + (StringUtils.isNullOrEmpty(buildId) ? "0" : buildId.trim()));
        about.put("Location", location);
        about.put("CopyrightYears", years);
        return new PortalResponse().withStatus(200).withMIME(MIME.JSON).withText(about.toString());
    }
}

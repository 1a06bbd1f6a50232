package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.PropertiesLoader;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Calendar;

public class AboutHandler {
    private final BaseDriver driver;
    private final Caller caller;
    private final String driverName;
    private final int buildId;

    AboutHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
        this.driverName = driver.getDriverRootName();
        int buildVersion = 0;
        // the build id is read from the driver's bundled properties file; any failure leaves it at 0
        try {
            String version = new PropertiesLoader(driver.getClass(), driverName.toLowerCase() + ".properties").load().getProperty("buildid");
            if (!StringUtils.isEmpty(version))
            {
                buildVersion = Integer.parseInt(version);
            }
        }
        catch (Exception ignore) {
            // ignore
        }
        buildId = buildVersion;
    }

    ResponseBuilder aboutResponse() throws IOException {
        final String driverPath = new File(URLDecoder.decode(PortalConfig.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "utf-8")).getAbsolutePath();
        final String driverVersion = driver.getMajorVersion() + "." + driver.getMinorVersion() + "." + driver.getPatchVersion() + "." + buildId;
        final JSONArray copyrightYears = new JSONArray();
        copyrightYears.put(2019);
        copyrightYears.put(Calendar.getInstance().get(Calendar.YEAR));
        final JSONObject responseJson = new JSONObject();
        responseJson.put("Name", driverName);
        responseJson.put("Version", driverVersion);
        responseJson.put("Location", driverPath);
        responseJson.put("CopyrightYears", copyrightYears);
        return new ResponseBuilder().setStatus(200).setMimeType(MIME.JSON).setJson(responseJson);
    }
}

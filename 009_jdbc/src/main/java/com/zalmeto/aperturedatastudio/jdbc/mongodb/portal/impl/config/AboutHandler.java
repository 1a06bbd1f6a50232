package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.StreamSource;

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
        int buildIdCandidate;
        try {
            // Reads "buildid" from "<root name in lower case>.properties", loaded relative to the
            // driver class. A missing file, a missing key or a non-numeric value ends in the catch
            // and leaves the build number at 0.
            String s = new StreamSource(driver.getClass(), driverName.toLowerCase() + ".properties").loadProperties().getProperty("buildid");
            buildIdCandidate = StringUtils.isNullOrEmpty(s) ? 0 : Integer.parseInt(s);
        } catch (Exception e) {
            buildIdCandidate = 0;
        }
        this.buildId = buildIdCandidate;
    }

    ResponseBuilder aboutResponse() throws IOException {
        // Decodes percent escapes in the code-source path, so a space stored as %20 becomes a real
        // space before the path is made absolute.
        String absolutePath = new File(URLDecoder.decode(DriverJarLocator.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "utf-8")).getAbsolutePath();
        String version = driver.getMajorVersion() + "." + driver.getMinorVersion() + "." + driver.getPatchVersion() + "." + buildId;
        JSONArray copyrightYears = new JSONArray();
        copyrightYears.put(2019);
        copyrightYears.put(Calendar.getInstance().get(Calendar.YEAR));
        JSONObject about = new JSONObject();
        about.put("Name", driverName);
        about.put("Version", version);
        about.put("Location", absolutePath);
        about.put("CopyrightYears", copyrightYears);
        return new ResponseBuilder().status(200).mime(MIME.JSON).json(about);
    }
}

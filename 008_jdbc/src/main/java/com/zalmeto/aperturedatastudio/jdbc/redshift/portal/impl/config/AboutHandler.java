package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import org.json.JSONArray;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.redshift.util.ResourceProperties;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Calendar;

/**
 * Handles "about" requests and creates about data to be sent in responses. Packages required about
 * data into JSON format so that the server can return it to the user.
 */
public class AboutHandler {

  /** The driver instance associated with this handler. */
  private final BaseDriver driver;
  /** The caller type (JDBC or ODBC). */
  private final Caller caller;
  /** The name of the driver. */
  private final String driverRootName;
  /** The build ID of the driver. */
  private final int buildId;
  /**
   * Constructs a new instance.
   *
   * @param driver the driver instance
   * @param caller the caller type (JDBC or ODBC)
   */
  AboutHandler(final BaseDriver driver, final Caller caller) {
    this.driver = driver;
    this.caller = caller;
    this.driverRootName = driver.getDriverRootName();
    // Determine build ID from the driver's <rootname>.properties resource
    int buildId = 0;
    try {
      String line = new ResourceProperties(driver.getClass(), driverRootName.toLowerCase()
          + ".properties").getProperties().getProperty("buildid");
      buildId = (StringUtils.isEmpty(line)) ? 0 : Integer.parseInt(line);
    } catch (final Exception e) {
      // Ignore
    }
    this.buildId = buildId;
  }

  /**
   * Returns the about information.
   *
   * @return The about information as a JSON response.
   * @throws IOException in case of IO Errors
   */
  ResponseBuilder getAboutResponse() throws IOException {
    // Location of the archive holding the portal classes
    final File file = new File(URLDecoder.decode(HttpRequestHandler.class.getProtectionDomain().
        getCodeSource().getLocation().getPath(), "utf-8"));
    final String location = file.getAbsolutePath();
    final String version =
        driver.getMajorVersion()
            + "."
            + driver.getMinorVersion()
            + "."
            + driver.getPatchVersion()
            + "."
            + this.buildId;
    final JSONArray copyrightArray = new JSONArray();
    copyrightArray.put(2019);
    final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    copyrightArray.put(currentYear);
    final JSONObject jsonResult = new JSONObject();
    jsonResult.put("Name", driverRootName);
    jsonResult.put("Version", version);
    jsonResult.put("Location", location);
    jsonResult.put("CopyrightYears", copyrightArray);
    return new ResponseBuilder().status(200).mimeType(MIME.JSON).jsonBody(jsonResult);
  }
}

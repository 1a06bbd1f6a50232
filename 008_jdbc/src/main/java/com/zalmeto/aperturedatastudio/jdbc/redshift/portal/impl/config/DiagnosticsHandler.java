package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.TreeMap;

/** Collects JVM diagnostics and system properties for diagnostic responses. */
public class DiagnosticsHandler {
  /** The driver instance associated with this handler. */
  private final BaseDriver driver;
  /** The caller type (JDBC or ODBC). */
  private final Caller caller;

  /**
   * Constructs a new instance.
   *
   * @param driver the driver instance
   * @param caller the caller type (JDBC or ODBC)
   */
  DiagnosticsHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  /**
   * Handles the request to provide diagnostics information.
   *
   * @param requestUri the requested URI
   * @return a ResponseBuilder for the diagnostics information
   */
  ResponseBuilder serve(String requestUri) {
    JSONObject result = new JSONObject();
    JSONObject jvmStatusResult = new JSONObject();
    JSONObject systemPropertiesResult = new JSONObject();
    JSONObject dotNetProperties = new JSONObject();
    result.put("JVM Status", jvmStatusResult);
    result.put("Third-Party Components", dotNetProperties);
    result.put("System Properties", systemPropertiesResult);

    // Provide current jvm status to the requestor.
    jvmStatusResult.put("Available Processors", Runtime.getRuntime().availableProcessors());
    jvmStatusResult.put("Free Memory", formatBytes(Runtime.getRuntime().freeMemory()));
    jvmStatusResult.put("Total Memory", formatBytes(Runtime.getRuntime().totalMemory()));
    jvmStatusResult.put("Maximum Memory", formatBytes(Runtime.getRuntime().maxMemory()));

    // Sort by key then add into JSON object to preserve order
    Map<String, Object> sortedSystemProperties = new TreeMap<>();
    for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
      sortedSystemProperties.put(entry.getKey().toString(), entry.getValue());
    }

    // Provide all system properties.
    for (Map.Entry<String, Object> entry : sortedSystemProperties.entrySet()) {
      systemPropertiesResult.put(entry.getKey(), entry.getValue().toString());
    }

    // Provide the third-party components utilized by this driver.
    for (final String dotNetPropertyName : driver.getThirdPartyComponents(caller)) {
      dotNetProperties.put(dotNetPropertyName, "");
    }

    return new ResponseBuilder().mimeType(MIME.JSON).jsonBody(result).status(200);
  }

  /** One gigabyte in bytes (decimal). */
  private static final BigDecimal gigabyteThreshold = new BigDecimal(1_000_000_000);

  /** One megabyte in bytes (decimal). */
  private static final BigDecimal megabyteThreshold = new BigDecimal(1_000_000);

  /**
   * Formats a byte count. Values of at least 1 GB or 1 MB are formatted to 1 decimal place with
   * "gigabytes" or "megabytes" units; smaller values are shown in bytes.
   *
   * @param bytes the number of bytes
   * @return the formatted description
   */
  private static String formatBytes(final long bytes) {
    if (bytes >= gigabyteThreshold.longValue()) {
      final BigDecimal num =
          new BigDecimal(bytes).divide(gigabyteThreshold).setScale(1, RoundingMode.HALF_UP);
      return num.toPlainString() + " gigabytes";
    }
    if (bytes >= megabyteThreshold.longValue()) {
      final BigDecimal num =
          new BigDecimal(bytes).divide(megabyteThreshold).setScale(1, RoundingMode.HALF_UP);
      return num.toPlainString() + " megabytes";
    }
    return String.format("%,d", bytes) + " bytes";
  }
}

/*
 * Reads the file named by the "path" parameter and returns it as JSON with HTTP status 200. On
 * success the content, decoded as UTF-8, is under "file". If the file is missing, is not a regular
 * file, or reading it fails, a message is under "error" instead.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.db2.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Returns the contents of the REST config file named by the "path" parameter.
 */
public class RestConfigFileHandler {

  private final BaseDriver driver;
  private final Caller caller;

  RestConfigFileHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handle(Map<String, String> urlParams) throws IOException {
    final String name = urlParams.get("path");
    JSONObject result = new JSONObject();
    try {
      // The name is resolved through FileUtils with the "RestConfigFile" tag. A missing parameter
      // passes null, and any exception from resolving or reading the file is reported in the JSON
      // instead of being thrown.
      File file = FileUtils.resolveFile(name, "RestConfigFile");
      if (file.exists() && file.isFile()) {
        try (FileInputStream inStream = new FileInputStream(file)) {
          result.put("file", new String(ResponseBuilder.readAll(inStream), StandardCharsets.UTF_8));
        }
      } else {
        result.put("error", "File \"" + file.getAbsolutePath() + "\" does not exist");
      }
    } catch (Exception e) {
      // getMessage can return null, and org.json's put then removes the key, leaving an empty
      // object in the reply.
      result.put("error", e.getMessage());
    }
    return new ResponseBuilder().setStatus(200).setContentType(MIME.JSON).setJson(result);
  }
}

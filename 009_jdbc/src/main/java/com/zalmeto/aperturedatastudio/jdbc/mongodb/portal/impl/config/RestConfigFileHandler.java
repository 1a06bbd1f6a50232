/*
 * Returns the text of a REST config file as JSON, for the request parameter path as resolved by
 * FileLocator under the kind RestConfigFile. The status is always 200. On success the whole file,
 * decoded as UTF-8, goes under the key file; a missing file or any exception puts a message under
 * the key error instead.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.FileLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RestConfigFileHandler {
  private final BaseDriver driver;
  private final Caller caller;

  RestConfigFileHandler(BaseDriver driver, Caller caller) {
    this.driver = driver;
    this.caller = caller;
  }

  public ResponseBuilder handle(Map<String, String> p) throws IOException {
    String path = p.get("path");
    JSONObject json = new JSONObject();
    try {
      File file = FileLocator.resolve(path, "RestConfigFile");
      if (file.exists() && file.isFile()) {
        // try-with-resources closes the stream even when reading fails, and that IOException then
        // reaches the outer catch and becomes the error entry.
        try (FileInputStream in = new FileInputStream(file)) {
          json.put("file", new String(ResponseBuilder.readAll(in), StandardCharsets.UTF_8));
        }
      } else {
        json.put("error", "File \"" + file.getAbsolutePath() + "\" does not exist");
      }
    } catch (Exception e) {
      json.put("error", e.getMessage());
    }
    return new ResponseBuilder().status(200).contentType(MIME.JSON).json(json);
  }
}

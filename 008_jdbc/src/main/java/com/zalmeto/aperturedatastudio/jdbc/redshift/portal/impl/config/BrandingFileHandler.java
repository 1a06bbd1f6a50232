/*
 * Serves files from the uibranding resource folder to the portal UI. It turns the request's URI
 * path into a name relative to a fixed base and refuses any path that would leave that base. The
 * properties file comes back as a JSON object of its entries, and every other name is served as a
 * driver resource.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResourceInputStream;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class BrandingFileHandler {
  private BaseDriver driver;

  public BrandingFileHandler(BaseDriver driver) {
    this.driver = driver;
  }

  public ResponseBuilder serveBrandingFile(String requestPath) throws IOException {
    Path basePath = Paths.get("/uibranding").toAbsolutePath().normalize();
    String pathPart = Paths.get(URI.create(requestPath).getPath()).toString();
    Path requestedPath = basePath.resolve(pathPart).normalize();

    // Normalizing before this check means a path such as /uibranding/../x lands outside the base
    // and gets a 400 instead of being served.
    if (!requestedPath.startsWith(basePath)) {
      return new ResponseBuilder().status(400);
    }

    // For a request of /uibranding/logo.png this gives logo.png. Backslashes become slashes, so
    // the resource name has the same form on Windows.
    String relativePath = basePath.relativize(requestedPath).toString().replace("\\", "/");
    ResponseBuilder response = new ResponseBuilder();

    if (relativePath.equals("uibranding.properties")) {
      try (ResourceInputStream in = new ResourceInputStream(driver, "uibranding/" + relativePath)) {
        Properties props = new Properties();
        try {
          props.load(in);
        } catch (IOException ex) {
          throw new IOException("Error reading properties file: " + relativePath, ex);
        }
        response.json(new JSONObject(props));
      }
    } else {
      response.resource(driver, "uibranding/" + relativePath);
    }

    // The content type is picked by MIME.fromFile from the relative name, with MIME.TEXT passed
    // alongside it.
    return response
        .contentType(MIME.fromFile(relativePath, MIME.TEXT))
        .status(200);
  }
}

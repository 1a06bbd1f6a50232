/*
 * Reads a text file named by the "path" request parameter and returns its whole content, decoded
 * as UTF-8, in a JSON object under "file". If the path does not name an existing regular file, or
 * anything fails, the object holds an "error" message instead. The status is 200 in every case, so
 * callers must check which key is present to tell success from failure.
 */
package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.redshift.base.BaseDriver;
import org.json.JSONObject;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.redshift.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Retrieve the content of a local text file.
 */
public class RestConfigFileHandler {

    private final BaseDriver driver;
    private final Caller caller;

    RestConfigFileHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    public ResponseBuilder handle(Map<String, String> map)
            throws IOException {
        String filePath = map.get("path");

        // Prepare the JSON response.
        JSONObject jsout = new JSONObject();

        // Attempt to read the configuration file.
        File file = null;
        try {
            file = FileUtil.resolveFile(filePath, "RestConfigFile");
            // A directory or missing path goes to the else branch rather than throwing.
            if (file.exists() && file.isFile()) {
                // Consume the file input stream and convert to JSON.
                try (FileInputStream input = new FileInputStream(file)) {
                    // The entire file is read into memory before decoding.
                    String answer = new String(
                            ResponseBuilder.readBytes(input), StandardCharsets.UTF_8);
                    jsout.put("file", answer);
                }
            } else {
                jsout.put("error", "File \"" + file.getAbsolutePath() + "\" does not exist");
            }
        } catch (Exception e) {
            // Any exception, including one from resolving the path, becomes the error text instead
            // of propagating.
            jsout.put("error", e.getMessage());
        }

        return new ResponseBuilder()
                .status(200)
                .contentType(MIME.JSON)
                .json(jsout);
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.TempFileFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Answers .../sessionrecordings?DebugRecordId=id[&_DebugRecordPassword=p]: the debug recording of
 * a portal session (portal_logs/id.rec under the temp folder) converted to a zip.
 */
public class SessionRecordingsHandler {

    private final BaseDriver driver;

    SessionRecordingsHandler(BaseDriver driver) {
        this.driver = driver;
    }

    PortalResponse process(String path) {
        File logDir = new File(TempFileFactory.getTempDirectory(), "portal_logs");
        String id = "";
        String password = null;
        int query = path.indexOf('?');
        for (String pair : query < 0 ? new String[0] : path.substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                if (pair.substring(0, eq).equalsIgnoreCase("DebugRecordId")) {
                    id = value;
                } else if (pair.substring(0, eq).equalsIgnoreCase("_DebugRecordPassword")) {
                    password = value;
                }
            }
        }
        File rec = new File(logDir, id + ".rec");
        if (id.isEmpty() || id.contains("/") || id.contains("\\") || id.contains("..") || !rec.isFile()) {
            return new PortalResponse().withStatus(404).withMIME(MIME.TEXT).withText("No debug logs found for session: " + id);
        }
        File zip = new File(logDir, id + ".zip");
        ByteArrayOutputStream messages = new ByteArrayOutputStream();
        driver.commandRecToZip(rec.getAbsolutePath(), password, zip.getAbsolutePath(), new PrintStream(messages, true));
        try {
            byte[] bytes = Files.readAllBytes(zip.toPath());
            PortalResponse response = new PortalResponse().withStatus(200).withMIME(MIME.ZIP).withEntity(bytes);
            response.addHeader("Content-Disposition", "attachment; filename=\"" + zip.getName() + "\"");
            return response;
        } catch (IOException e) {
            return new PortalResponse().withStatus(500).withMIME(MIME.TEXT).withText("Failed to create ZIP archive: " + messages);
        } finally {
            zip.delete();
        }
    }
}

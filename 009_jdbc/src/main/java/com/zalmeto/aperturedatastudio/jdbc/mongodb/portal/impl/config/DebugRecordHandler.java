/*
 * Lets the portal attach debug recording to a connection and later download the recording.
 * appendDebugRecordParams turns a DebugRecordId query parameter into a DebugRecord path under the
 * data directory's portal_logs folder and appends it to the connection string when logging is
 * enabled. debugRecordResponse later finds that same "<id>.rec" file, has the driver pack it into
 * a ZIP, and returns the archive bytes. Both use parseDebugParams, which keeps only the two debug
 * keys.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseURLParser;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DriverNames;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.ClientUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

public class DebugRecordHandler {

    public static final String DEBUG_RECORD_ID_KEY = "DebugRecordId";
    public static final String DEBUG_RECORD_PASSWORD_KEY = "_DebugRecordPassword";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds; the int product fits, so nothing overflows
     * before widening to long.
     */
    public static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes, which also stays within int range before widening.
     */
    public static final long MAX_LOG_SIZE_BYTES = 100 * 1024 * 1024;
    private BaseDriver driver;

    public DebugRecordHandler(BaseDriver driver) {
        this.driver = driver;
    }

    public ResponseBuilder debugRecordResponse(String remainingUri) {
        File logDir = new File(ClientUtils.getDataDirectory(), "portal_logs");
        // A missing portal_logs folder, or a plain file with that name, gives 404 before any
        // parameter parsing.
        if(!(logDir.exists() && logDir.isDirectory())) {
            return new ResponseBuilder()
                    .status(404)
                    .mime(MIME.TEXT)
                    .text("No debug logs found");
        }

        String sessionId;
        String debugRecordPassword = null;
        try {
            Map<String, String> params = parseDebugParams(remainingUri);
            sessionId = params.get(DEBUG_RECORD_ID_KEY);
            debugRecordPassword = params.get(DEBUG_RECORD_PASSWORD_KEY);
        } catch (URISyntaxException e) {
            // An unparseable URI leaves the id empty and the password null, so the lookup below
            // targets a file named just ".rec".
            sessionId = "";
        }

        File sessionLogFolder = new File(logDir, sessionId + ".rec");
        // The recording must be a regular file named "<id>.rec"; a directory with that name is
        // treated as absent.
        if(!(sessionLogFolder.exists() && sessionLogFolder.isFile())) {
            return new ResponseBuilder()
                    .status(404)
                    .mime(MIME.TEXT)
                    .text("No debug logs found for session: " + sessionId);
        }

        File zipFile = new File(logDir, "debugRecordLogs.zip");
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Captures whatever the driver prints while zipping, so its messages can be returned in
        // the 500 text when no archive appears.
        PrintStream ps = new PrintStream(outputStream);
        // The archive is written under the fixed name debugRecordLogs.zip in the log folder and is
        // removed once its bytes are in memory.
        driver.commandRecToZip(sessionLogFolder.getAbsolutePath(), debugRecordPassword, zipFile.getAbsolutePath(), ps);
        // A missing or zero-length archive counts as a failed zip.
        if(!(zipFile.exists() && zipFile.length() != 0)) {
            return new ResponseBuilder()
                    .status(500)
                    .mime(MIME.TEXT)
                    .text("Failed to create ZIP archive: " + outputStream.toString());
        };

        try {
            byte[] zipBytes = Files.readAllBytes(zipFile.toPath());
            ResponseBuilder response = new ResponseBuilder()
                    .status(200)
                    .mime(MIME.ZIP)
                    .binary(zipBytes);
            // Content-Disposition makes the download arrive as an attachment named
            // debugRecordLogs.zip.
            response.header(
                    "Content-Disposition",
                    "attachment; filename=\"" + zipFile.getName() + "\""
            );
            // A failed delete is only logged to standard error; the response is still returned
            // because the bytes are already in memory.
            try {
                Files.delete(zipFile.toPath());
            } catch (Exception e) {
                System.err.println("Failed to delete zip file: " + e.getMessage());
            }
            return response;
        } catch (Exception e){
            return new ResponseBuilder()
                    .status(500)
                    .mime(MIME.TEXT)
                    .text("Error processing ZIP archive: " + e.getMessage());
        }
    }

    /**
     * Reads only the query part and splits it on "&", then on the first "=". So "a=b=c" gives key
     * "a" and value "b=c", and pairs without "=" are dropped. Keys are matched without regard to
     * case, and the map also compares keys that way, so "?debugrecordid=abc" is found by
     * get("DebugRecordId") and yields "abc". A URI without a query gives an empty map; a malformed
     * URI throws URISyntaxException.
     */
    public static Map<String, String> parseDebugParams(String remainingUri) throws URISyntaxException {
        URI uri = new URI(remainingUri);
        String query = uri.getQuery();
        Map<String, String> params = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        if (query != null) {
            for (String param : query.split("&")) {
                String[] kv = param.split("=", 2);
                if (kv.length == 2) {
                    String k = kv[0], v = kv[1];
                    if (DEBUG_RECORD_ID_KEY.equalsIgnoreCase(k)
                            || DEBUG_RECORD_PASSWORD_KEY.equalsIgnoreCase(k)) {
                        params.put(k, v);
                    }
                }
            }
        }
        return params;
    }

    /**
     * Appends ";DebugRecord=<data dir>/portal_logs/<id>.rec" to connectionUri, plus
     * ";_DebugRecordPassword=<password>" when a password parameter is present. This happens only
     * when the request has a DebugRecordId and the connection string's EnableLogging property is
     * true. For example, id abc adds ";DebugRecord=.../portal_logs/abc.rec". A URISyntaxException
     * or SQLException raised inside is printed and the unchanged connectionUri is returned;
     * failing to create the folder throws IOException.
     */
    public static String appendDebugRecordParams(BaseDriver driver, String uri, String connectionUri) throws IOException {
        Map<String, String> map;
        try {
            map = DebugRecordHandler.parseDebugParams(uri);
            String sessionId = map.get(DEBUG_RECORD_ID_KEY);
            {
                BaseURLParser parser = DriverNames.loadURLParser(driver.getDriverRootName());
                BaseConnectionProperties cp = new BaseConnectionProperties();
                parser.parse(driver.getDriverRootName(), connectionUri, cp);
                boolean isLoggingEnabled = cp.getBoolean("EnableLogging");

                if (sessionId != null && isLoggingEnabled) {
                    File logDir = new File(ClientUtils.getDataDirectory(), "portal_logs");
                    // Creates portal_logs on first use so the driver can write the recording
                    // there; debugRecordResponse later reads from this same folder.
                    if (!logDir.exists()) {
                        if (!logDir.mkdirs()) {
                            throw new IOException("Failed to create log directory: " + logDir.getAbsolutePath());
                        }
                    }
                    String recPath = new File(logDir, sessionId + ".rec").getAbsolutePath();
                    connectionUri += ";DebugRecord=" + recPath;
                    if (map.containsKey(DebugRecordHandler.DEBUG_RECORD_PASSWORD_KEY)) {
                        String password = map.get(DebugRecordHandler.DEBUG_RECORD_PASSWORD_KEY);
                        connectionUri += ";" + DebugRecordHandler.DEBUG_RECORD_PASSWORD_KEY + "=" + password;
                    }
                }
            }
        } catch (URISyntaxException | SQLException e) {
            e.printStackTrace();
        }
        return connectionUri;
    }
}

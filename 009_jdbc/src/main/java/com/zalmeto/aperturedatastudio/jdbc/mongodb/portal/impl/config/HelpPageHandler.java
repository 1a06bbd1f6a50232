/*
 * Serves HTML help pages that are unpacked from a bundled binary resource. Pages are cached per
 * driver in a static map shared by all handlers, and loadHelpPages fills it on the first request
 * for that driver. handle then maps the last path segment of the request to a cache key. A null
 * result means no page matched.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HelpPageHandler {
    /**
     * Keyed by driver instance; each value maps a lower-case, dot-free page name to the page
     * bytes.
     */
    private static final Map<Driver, Map<String, byte[]>> helpPages = new HashMap<Driver, Map<String, byte[]>>();
    private final BaseDriver driver;
    private final Caller caller;

    HelpPageHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder handle(String uriRemaining) throws IOException {
        Map<String, byte[]> pages;
        // Locking the shared map makes the check, the load and the lookup one step, so two threads
        // cannot load the same driver's pages at once.
        synchronized (helpPages) {
            loadHelpPages();
            pages = helpPages.get(driver);
        }
        if (pages == null) {
            return null;
        }

        // Keeps the last path segment, drops ".html", removes dots and lowers the case, so
        // "/help/Connection.Timeout.html" becomes "connectiontimeout".
        String s = uriRemaining.substring(uriRemaining.lastIndexOf('/') + 1);
        if (s.endsWith(".html")) {
            s = s.substring(0, s.length() - 5);
        }

        byte[] b = pages.get(s.replace(".", "").toLowerCase());
        if (b == null) {
            return null;
        }

        return new ResponseBuilder().status(200).mime(MIME.HTML).bytes(b);
    }

    private synchronized void loadHelpPages() throws IOException {
        if (helpPages.containsKey(driver)) {
            return;
        }

        Map<String, byte[]> map = new HashMap<String, byte[]>();
        // The map is registered before reading, so later calls skip loading even if reading stops
        // early.
        helpPages.put(driver, map);

        byte[] b = new byte[100];
        int count = 0;
        // The resource path follows the driver class's package; for example, package a.b gives
        // "/a/b/portal/jdbchelp.bin" for a non-ODBC caller.
        final String fileName = String.format("/%s/portal/%s", driver.getClass().getPackage().getName().replace('.', '/'),
                caller == Caller.ODBC ? "odbchelp.bin" : "jdbchelp.bin");
        try (final BufferedInputStream bis = new BufferedInputStream(driver.getClass().getResourceAsStream(fileName))) {
            // Each entry: zero-terminated UTF-8 name, 3-byte big-endian length, then the page content
            while (true) {
                int zch;
                while (true) {
                    zch = bis.read();
                    if (zch == 0 || zch == -1) {
                        break;
                    }
                    // The name buffer starts at 100 bytes and doubles whenever it is full.
                    if (count == b.length) {
                        b = Arrays.copyOf(b, b.length << 1);
                    }
                    b[count++] = (byte)zch;
                }

                // Reaching the end of the stream where a name would start ends loading normally.
                if (zch == -1) {
                    return;
                }

                final String s = new String(b, 0, count, StandardCharsets.UTF_8);
                count = 0;

                // For example, bytes 0x01 0x02 0x03 give 65536 + 512 + 3 = 66051 bytes; the
                // largest possible size is 16,777,215.
                int fileSize = (bis.read() & 0xFF) * 65536 + (bis.read() & 0xFF) * 256 + (bis.read() & 0xFF);
                byte[] zipFile = new byte[fileSize];
                int total = 0;
                // read may return fewer bytes than asked, so the loop repeats until the whole page
                // is in.
                while (total < zipFile.length) {
                    int read = bis.read(zipFile, total, zipFile.length - total);
                    total += read;
                }
                map.put(s, zipFile);
            }
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.db2.portal.impl.util.ResponseBuilder;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Driver;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HelpHandler {
    private final BaseDriver driver;
    private final Caller caller;

    private static final Map<Driver, Map<String, byte[]>> helpCache = new HashMap<>();

    HelpHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    ResponseBuilder handle(String endPathFileName) throws IOException {
        final Map<String, byte[]> pages;
        synchronized (helpCache) {
            loadHelpPages();
            pages = helpCache.get(driver);
        }
        if (pages == null) {
            return null;
        }

        final int lastSlash = endPathFileName.lastIndexOf('/');
        String helpPageName = endPathFileName.substring(lastSlash + 1);
        if (helpPageName.endsWith(".html")) {
            helpPageName = helpPageName.substring(0, helpPageName.length() - 5);
        }
        final byte[] page = pages.get(helpPageName.replace(".", "").toLowerCase());
        if (page == null) {
            return null;
        }
        return new ResponseBuilder().setStatus(200).setMimeType(MIME.HTML).setBytes(page);
    }

    // Entries in the help file: a zero-terminated UTF-8 key, a 3-byte big-endian length, then the page bytes.
    private synchronized void loadHelpPages() throws IOException {
        if (helpCache.containsKey(driver)) {
            return;
        }
        final Map<String, byte[]> driverCache = new HashMap<>();
        helpCache.put(driver, driverCache);

        byte[] buffer = new byte[100];
        int pos = 0;
        final String fileName = String.format("/%s/portal/%s", driver.getClass().getPackage().getName().replace('.', '/'), caller == Caller.ODBC ? "odbchelp.bin" : "jdbchelp.bin");
        try (BufferedInputStream stream = new BufferedInputStream(driver.getClass().getResourceAsStream(fileName))) {
            while (true) {
                int b = stream.read();
                if (b == '\0' || b == -1) {
                    if (b == -1) {
                        break;
                    }
                    final String key = new String(buffer, 0, pos, StandardCharsets.UTF_8);
                    pos = 0;
                    final int pageLength = (stream.read() & 0xFF) * 65536 + (stream.read() & 0xFF) * 256 + (stream.read() & 0xFF);
                    final byte[] pageData = new byte[pageLength];
                    int dataPos = 0;
                    while (dataPos < pageLength) {
                        dataPos += stream.read(pageData, dataPos, pageLength - dataPos);
                    }
                    driverCache.put(key, pageData);
                } else {
                    if (pos == buffer.length) {
                        buffer = Arrays.copyOf(buffer, buffer.length << 1);
                    }
                    buffer[pos++] = (byte) b;
                }
            }
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers /help/<page>: the help pages of the driver, read once from jdbchelp.bin (odbchelp.bin
 * for ODBC callers) in the driver's portal folder. Each entry there is a zero-terminated UTF-8
 * page name, a 3-byte big-endian length and the page.
 */
public class HelpHandler {

    private static final Map<String, Map<String, byte[]>> pagesByFile = new HashMap<>();
    private final BaseDriver driver;
    private final Caller caller;

    HelpHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The page the path names (without .html, dots and case), null when there is none. */
    PortalResponse handle(String path) throws IOException {
        String name = path.split("\\?")[0];
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.endsWith(".html")) {
            name = name.substring(0, name.length() - 5);
        }
        byte[] page = pages().get(name.replace(".", "").toLowerCase());
        return page == null ? null : new PortalResponse().withStatus(200).withMIME(MIME.HTML).withEntity(page);
    }

    private Map<String, byte[]> pages() throws IOException {
        String file = String.format("/%s/portal/%s", driver.getClass().getPackage().getName().replace('.', '/'),
                caller == Caller.ODBC ? "odbchelp.bin" : "jdbchelp.bin");
        synchronized (pagesByFile) {
            Map<String, byte[]> pages = pagesByFile.get(file);
            if (pages == null) {
                pages = new HashMap<>();
                InputStream raw = driver.getClass().getResourceAsStream(file);
                if (raw != null) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(raw))) {
                        readPages(in, pages);
                    }
                }
                pagesByFile.put(file, pages);
            }
            return pages;
        }
    }

    private static void readPages(DataInputStream in, Map<String, byte[]> pages) throws IOException {
        ByteArrayOutputStream name = new ByteArrayOutputStream();
        while (true) {
            int b;
            name.reset();
            while ((b = in.read()) > 0) {
                name.write(b);
            }
            if (b < 0) {
                return;
            }
            int size = (in.read() & 0xFF) << 16 | (in.read() & 0xFF) << 8 | (in.read() & 0xFF);
            byte[] page = new byte[size];
            try {
                in.readFully(page);
            } catch (EOFException e) {
                return;
            }
            pages.put(new String(name.toByteArray(), StandardCharsets.UTF_8), page);
        }
    }
}

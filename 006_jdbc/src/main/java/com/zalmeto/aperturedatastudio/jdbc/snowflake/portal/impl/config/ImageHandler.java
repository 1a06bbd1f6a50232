package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.InputSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Serves the UI's images (the driver's UI resources) that ship beside the driver class.
 */
public class ImageHandler {

    private final BaseDriver driver;
    private final Caller caller;

    ImageHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The UI resource the path ends with, null when it names none. */
    PortalResponse handle(String path) throws IOException {
        String pure = path.split("\\?")[0];
        for (String name : driver.getUIResources()) {
            String plain = name.endsWith(".gz") ? name.substring(0, name.length() - 3) : name;
            if (pure.endsWith(plain)) {
                String type = plain.endsWith(".svg") ? "image/svg+xml" : plain.endsWith(".ico") ? "image/x-icon" : null;
                byte[] image;
                try {
                    image = resource(driver, plain);
                } catch (FileNotFoundException e) {
                    return notFound(plain);
                }
                PortalResponse response = new PortalResponse().withStatus(200).withMIME(MIME.fromFile(plain, MIME.PNG))
                        .withEntity(image);
                if (type != null) {
                    response.addHeader("Content-Type", type);
                }
                return response;
            }
        }
        return null;
    }

    /** The answer for a UI resource that does not ship with the driver. */
    static PortalResponse notFound(String name) {
        return new PortalResponse().withStatus(404).withMIME(MIME.TEXT).withText(name + " not found");
    }

    /**
     * A resource that ships beside the driver class; when only its gzipped form (name.gz) ships,
     * that is unpacked. A missing resource throws FileNotFoundException.
     */
    static byte[] resource(BaseDriver driver, String name) throws IOException {
        try (InputStream in = new InputSource(driver.getClass(), name).openStream()) {
            return PortalResponse.readAll(in);
        } catch (FileNotFoundException e) {
            try (InputStream in = new GZIPInputStream(new InputSource(driver.getClass(), name + ".gz").openStream())) {
                return PortalResponse.readAll(in);
            }
        }
    }
}

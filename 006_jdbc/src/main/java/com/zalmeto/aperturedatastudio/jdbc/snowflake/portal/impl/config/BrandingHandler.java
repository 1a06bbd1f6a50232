package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.InputSource;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Answers /uibranding/...: the branding files in the driver's uibranding folder;
 * uibranding.properties is sent as JSON. A path leaving that folder is refused.
 */
public class BrandingHandler {

    private final BaseDriver driver;

    BrandingHandler(BaseDriver driver) {
        this.driver = driver;
    }

    PortalResponse handle(String path) throws IOException {
        String pure = path.split("\\?")[0];
        String relative = pure.substring(pure.indexOf("/uibranding") + "/uibranding".length());
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        if (relative.isEmpty() || relative.contains("..") || relative.contains("\\")) {
            return new PortalResponse().withStatus(400).withMIME(MIME.TEXT).withText("Bad branding path");
        }
        try {
            return branding(relative);
        } catch (FileNotFoundException e) {
            return ImageHandler.notFound(relative);
        }
    }

    private PortalResponse branding(String relative) throws IOException {
        if (relative.equals("uibranding.properties")) {
            Properties props = new Properties();
            try (InputStream in = new InputSource(driver.getClass(), "uibranding/" + relative).openStream()) {
                props.load(in);
            }
            return new PortalResponse().withStatus(200).withMIME(MIME.JSON).withText(new JSONObject(props).toString());
        }
        return new PortalResponse().withStatus(200).withMIME(MIME.fromFile(relative, MIME.TEXT))
                .withEntity(ImageHandler.resource(driver, "uibranding/" + relative));
    }
}

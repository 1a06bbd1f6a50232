package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.IssueAPI;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.PropertiesAPI;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.PropertyErrorWrapper;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Answers /form[?dv=connection string]: the connection form, i.e. the driver's connection
 * properties for the connection string (secrets left out), the names the form offers, and the
 * problems found.
 */
public class FormHandler {

    private final BaseDriver driver;
    private final Caller caller;

    FormHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    PortalResponse handle(String path) throws IOException {
        String dv = "";
        int query = path.indexOf('?');
        for (String pair : query < 0 ? new String[0] : path.substring(query + 1).split("&")) {
            if (pair.startsWith("dv=")) {
                dv = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
            }
        }
        Map<String, IssueAPI> issues = new LinkedHashMap<>();
        PropertiesAPI props = driver.getDriverProperties(dv, issues);
        JSONObject values = new JSONObject();
        if (props instanceof ConnectionOptions) {
            Properties p = ((ConnectionOptions) props).getProperties();
            for (String name : p.stringPropertyNames()) {
                if (!isSecret(name)) {
                    values.put(name, p.getProperty(name));
                }
            }
        }
        JSONObject form = new JSONObject();
        form.put("driver", driver.getDriverRootName());
        form.put("caller", String.valueOf(caller));
        form.put("values", values);
        form.put("properties", new JSONArray(driver.getConnectionPropertyNames()));
        form.put("secrets", new JSONArray(driver.getSecretPropertyNames()));
        form.put("issues", PropertyErrorWrapper.toJsonObject(issues));
        return new PortalResponse().withStatus(200).withMIME(MIME.JSON).withText(form.toString());
    }

    private boolean isSecret(String name) {
        for (String secret : driver.getSecretPropertyNames()) {
            if (secret.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}

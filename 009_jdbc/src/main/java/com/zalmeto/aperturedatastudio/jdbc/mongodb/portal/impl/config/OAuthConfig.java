package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.ddtek.portal.api.ResponseAPI;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.util.ResponseBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration UI of a driver: routes each request path (with its query, and for a POST its
 * form-encoded body) to the handler of that page. The OAuth callback page (/success) answers only
 * once OAuth has been enabled for the UI.
 */
public class OAuthConfig {
    private final BaseDriver driver;
    private final Caller caller;
    private volatile int oauthPort = -1;

    public OAuthConfig(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The port the OAuth redirect comes back on; from now on /success answers. */
    public void enableOAuth(int port) {
        oauthPort = port;
    }

    public ResponseAPI execute(String uri, byte[] body) {
        String path = uri == null ? "/" : uri;
        int q = path.indexOf('?');
        String page = (q < 0 ? path : path.substring(0, q)).toLowerCase();
        Map<String, String> params = new LinkedHashMap<>();
        try {
            if (q >= 0) parseForm(path.substring(q + 1), params);
            if (body != null && body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), params);
            ResponseBuilder resource = new UiResourceHandler(driver, caller).handle(page);
            if (resource != null) return resource;
            String rest = page.startsWith("/") ? path.substring(1) : path;
            if (page.equals("/") || page.equals("/index.html")) return new PortalHtmlHandler(driver, caller).handle(path);
            if (page.equals("/about")) return new AboutHandler(driver, caller).aboutResponse();
            if (page.equals("/bye")) return new ByeHandler(driver, caller).handle(params);
            if (page.startsWith("/config")) return new ConfigJsonHandler(driver, caller).handle(rest);
            if (page.startsWith("/help")) return new HelpPageHandler(driver, caller).handle(path);
            if (page.startsWith("/remote")) return new RemoteResourceHandler(driver, caller).handle(path);
            if (page.startsWith("/debugrecord")) return new DebugRecordHandler(driver).debugRecordResponse(path);
            if (page.equals("/driverproperties")) return new DriverPropertiesHandler(driver, caller).handle(params);
            if (page.equals("/restconfigfile")) return new RestConfigFileHandler(driver, caller).handle(params);
            if (page.equals("/systeminfo")) return new SystemInfoHandler(driver, caller).handle(path);
            if (page.equals("/typemetadata")) return new TypeMetadataHandler(driver, caller).typeMetadataResponse();
            if (page.equals("/metadata")) return new MetadataHandler(driver, caller).execute(params, path);
            if (page.startsWith("/connect") || page.equals("/sql")) return new SqlQueryHandler(driver, caller).runQuery(params, path);
            if (page.equals("/success") && oauthPort >= 0) return new SuccessHandler(driver, caller).handle(params);
            return new NotImplementedHandler(driver, caller).handle(params);
        } catch (Exception e) {
            return new ResponseBuilder().status(500).mime(MIME.TEXT).text(String.valueOf(e.getMessage()));
        }
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.ddtek.portal.api.MIME;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.PortalResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Answers /relay?url=...: fetches the remote resource for the UI and hands it on (a .png as an
 * image, anything else as JSON).
 */
public class RelayHandler {

    private final BaseDriver driver;
    private final Caller caller;

    RelayHandler(BaseDriver driver, Caller caller) {
        this.driver = driver;
        this.caller = caller;
    }

    /** The fetched resource; null when the path has no url parameter. */
    PortalResponse handle(String path) throws IOException {
        int query = path.indexOf('?');
        String remote = null;
        for (String pair : query < 0 ? new String[0] : path.substring(query + 1).split("&")) {
            if (pair.startsWith("url=")) {
                remote = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
            }
        }
        if (remote == null || !(remote.startsWith("https://") || remote.startsWith("http://"))) {
            return null;
        }
        URL url = new URL(remote);
        for (InetAddress address : InetAddress.getAllByName(url.getHost())) {
            if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
                    || address.isSiteLocalAddress()
                    || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc)) {
                return null;
            }
        }
        URLConnection connection = url.openConnection();
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
        }
        try (InputStream in = connection.getInputStream()) {
            return new PortalResponse().withStatus(200).withMIME(remote.endsWith(".png") ? MIME.PNG : MIME.JSON)
                    .withEntity(PortalResponse.readAll(in));
        }
    }
}

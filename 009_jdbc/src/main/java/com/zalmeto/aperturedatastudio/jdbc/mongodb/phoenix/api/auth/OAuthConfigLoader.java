/*
 * Loads the OAuth client settings bundled as a resource, once per driver name, and serves them by
 * application name. getInstance creates a loader on first use and calls load, which reads the
 * resource bytes and passes the text through ConfigDecoder. The result is parsed as JSON into
 * client configs and an optional resolver name. Later calls for the same name return the cached
 * loader.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ConfigDecoder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class OAuthConfigLoader {
    /**
     * Shared cache keyed by driver name; it is only touched inside the synchronized getInstance.
     */
    private static Map<String, OAuthConfigLoader> instances = new HashMap<>();

    private final Map<String, OAuthClientConfig> configs;
    private String resolverName;

    private OAuthConfigLoader() {
        resolverName = null;
        configs = new HashMap<>();
    }

    public static synchronized OAuthConfigLoader getInstance(String driverName) {
        OAuthConfigLoader resolver = instances.get(driverName);
        if (resolver == null) {
            resolver = new OAuthConfigLoader();
            // If load throws, the loader is not cached, so the next call for that name tries
            // again.
            resolver.load(driverName);
            instances.put(driverName, resolver);
        }
        return resolver;
    }

    void load(String driverName) {
        try (InputStream is = openResource(driverName)) {
            // A missing resource is not an error: configs stay empty and the resolver name stays
            // null.
            if (is != null) {
                byte[] jsonb = StringUtils.readBytes(is, null);
                String authConfigJson = new String(jsonb, StringUtils.CHARSET);
                if (authConfigJson != null)
                    parseConfig(ConfigDecoder.getInstance().decode(authConfigJson));
            }
        } catch (IOException e) {
            // I/O failures while reading are rethrown through ExceptionFactory as an unchecked
            // exception.
            throw ExceptionFactory.newException(null, e, 9900);
        } catch (URISyntaxException e) {
            throw ExceptionFactory.uriSyntaxException(e);
        }
    }

    InputStream openResource(String driverName) throws URISyntaxException {
        // The driver name is lowercased, so "MongoDB" maps to
        // "/com/zalmeto/aperturedatastudio/jdbc/mongodb/oauth2/oauth2.dat".
        String driverEndpointPath = String.format("/com/zalmeto/aperturedatastudio/jdbc/%s/oauth2/oauth2.dat", driverName.toLowerCase());
        return RestSession.getResourceStream(null, null, driverEndpointPath);
    }

    private void parseConfig(String json) {
        try {
            JsonNode root = StringUtils.OBJECT_MAPPER.readTree(json);
            // A missing "oAuth" key, or a value that is not an array, adds no configs.
            JsonNode oAuthArray = root.get("oAuth");

            if (oAuthArray != null && oAuthArray.isArray()) {
                Iterator elements = oAuthArray.elements();
                while (elements.hasNext()) {
                    JsonNode node = (JsonNode) elements.next();
                    OAuthClientConfig config = new OAuthClientConfig(node);

                    // Entries with the same name replace earlier ones, so the last one wins.
                    configs.put(config.getName(), config);

                }
            }
            JsonNode n = root.get("oAuthAppResolver");
            // Null when the oAuthAppResolver key is absent.
            resolverName = (n != null) ? n.asText() : null;
        } catch (IOException e) {
            throw ExceptionFactory.newException(null, e, 9900);
        }
    }

    public OAuthClientConfig getConfig(String appName) {
        // Returns null for a name that no entry declared.
        return configs.get(appName);
    }

    public String getResolverName() {
        return resolverName;
    }
}

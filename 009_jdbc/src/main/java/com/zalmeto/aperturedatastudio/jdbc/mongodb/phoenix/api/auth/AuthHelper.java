package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.client.utils.URIBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.ZephyrDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

/**
 * Static methods useful to an implementation of Authenticator.
 */
class AuthHelper {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AuthHelper() {
    }

    /**
     * Creates a new AuthDescriptor from the given string option. This supports two forms, either the full URL to be called or just the URL path to call on the
     * target server.
     *
     * @param options The connection options.
     * @param value The authentication value, as a string. This can start with an HTTP method, which is stripped away before the rest is dealt with.
     * @return The new AuthDescriptor, or null if the value is null.
     */
    static AuthDescriptor createSpec(ConnectionOptions options, String value) {
        // A null value gives a null descriptor, not an empty one, so callers must check for null.
        if (value == null) {
            return null;
        }

        AuthDescriptor descriptor = new AuthDescriptor(value);

        // The descriptor has already removed any leading HTTP method, so the checks below only see
        // the URL or path.
        value = descriptor.value;
        // Absolute http: or https: values are returned as parsed. Only a relative path is joined
        // to the configured host.
        if (!value.startsWith("http:") && !value.startsWith("https:")) {
            // The "{host}" placeholder is six characters long, so "{host}/auth" and "/auth"
            // produce the same URI.
            if (value.startsWith("{host}")) {
                value = value.substring(6);
            }
            // Get host information
            String encryptionValue = options.getString("encryptionMethod");
            Integer portNumberValue = options.getInteger("portnumber");
            String servername = null;
            // A ZephyrDriver base URI takes precedence. The servername option is used only when
            // there is none.
            DriverApiBase database = MetaDatabase.factoryFor(options.getConnectionInfo().getDriver());
            if (database instanceof ZephyrDriver) {
                servername = ((ZephyrDriver) database).getBaseUri();
            }
            if (servername == null) {
                servername = options.getString("servername");
            }
            String serverpathValue = options.getString("ServerPath");
            URIBuilder authUriBuilder = RestSession.getAugmentedServiceNameBuilder(encryptionValue, servername,
                    portNumberValue, serverpathValue, value, null);
            // The HTTP method from the original value is carried over to the rebuilt descriptor.
            return new AuthDescriptor(descriptor.type, authUriBuilder.toString());
        }
        return descriptor;
    }

    /**
     * Returns whether the given option is in the list. Blank entries and entries starting with a single quote are skipped; an entry may hold alternative names
     * separated by <code>'|'</code>.
     *
     * @param options The option names.
     * @param option The key we are looking for, ignoring case.
     * @return Whether the key is in the list.
     */
    static boolean containsOption(String[] options, String option) {
        // The options array must not be null. An entry such as "User|UID" matches "uid" because
        // case is ignored. Entries starting with a quote, such as "':'", are literals, not option
        // names.
        for (String item : options) {
            if (!StringUtils.isBlank(item) && item.charAt(0) != '\'') {
                String[] alternates = StringUtils.split((CharSequence) item, '|');
                for (String alternate : alternates) {
                    if (alternate.equalsIgnoreCase(option)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

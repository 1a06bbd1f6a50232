package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;

/**
 * An authentication interface.
 */
public interface Authenticator {

    /**
     * Shared empty array for authenticators that take no options.
     */
    public static final String[] noOptionNames = {};
    /**
     * Plain option names with no quoted separator entry. Only DigestAuthenticator uses this list
     * here.
     */
    public static final String[] userPasswordOptionNames = new String[] { "User", "Password" };

    /** @return The name of this authenticator. */
    String getName();

    /** @return The generic type of this authenticator. */
    AuthType getType();

    /**
     * Returns an array of zero or more option names. Each individual string can be a list of alternative option names separated by a single vertical bar
     * (<code>'|'</code>) character. An option may also be surrounded by single quotes, as in <code>"':'"</code>.
     *
     * @return The option names, or <code>null</code>.
     */
    String[] getOptionNames();

    /**
     * Whether this authentication mechanism requires configuration for <code>User</code>.
     *
     * @return Whether we need <code>User</code> configuration.
     */
    boolean requiresUsername();

    /**
     * Whether this authentication mechanism requires configuration for <code>Password</code>.
     *
     * @return Whether we need <code>Password</code> configuration.
     */
    boolean requiresPassword();

    /**
     * Initially authenticate. After this completes, {@link #authenticationPending()} should return <code>false</code>.
     *
     * @param context Limited view of the rest of the interface.
     */
    void authenticate(AuthContext context);

    /**
     * Re-authentication is needed, for instance if an already-authorized session has received an unauthorized message from the target system.
     *
     * @param context Limited view of the rest of the interface.
     */
    void reauthenticate(AuthContext context);

    /**
     * Cleanup.
     *
     * @param context ConnectionOptions, etc.
     */
    void close(AuthContext context);

    /** @return Whether this authenticator is in a state where authentication is needed. */
    boolean authenticationPending();

    /**
     * Allow an Authenticator to examine a response. Maintaining state within the Authenticator itself is allowed.
     *
     * @param response The HTTP response to the request.
     * @param requestType The type of the original request.
     */
    void examineHttpResponse(HttpResponse response, RequestType requestType);

    /**
     * Set headers for the given request type. Consumes various connection options.
     *
     * @param context Limited view of the rest of the interface.
     * @param request The request being examined.
     * @param requestType The type of request being issued.
     */
    void setHttpHeaders(AuthContext context, HttpRequestBase request, RequestType requestType);
}

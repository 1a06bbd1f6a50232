/*
 * Authenticates by adding a value built from a pattern as a URL query parameter on each non-login
 * http or https request. authenticate stores the value the context builds from patternParts, and
 * authenticationPending is true before that and after close. setHttpHeaders takes the parameter
 * name from the constructor, then the native adapter's AuthParam connection property, then the
 * AuthParam option. It then rewrites the request URI.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaMap;

import java.net.URI;
import java.net.URISyntaxException;

public class ParameterAuthenticator implements Authenticator {
    private final String name;
    private final String paramName;
    /**
     * Passed as it is to the context's buildStringFromPattern on each authenticate.
     */
    private final String[] patternParts;
    private final String[] optionNames;

    public ParameterAuthenticator(String name, String paramName, String[] patternParts, String[] optionNames) {
        this.name = name;
        this.paramName = paramName;
        this.patternParts = patternParts;
        this.optionNames = optionNames;
    }

    /**
     * The last argument is ignored.
     */
    @Deprecated
    public ParameterAuthenticator(String name, String paramName, String[] patternParts, String[] optionNames, String messageBundleId) {
        this(name, paramName, patternParts, optionNames);
    }

    /**
     * Null means not authenticated or closed; reauthenticate rebuilds it from the current context.
     */
    private String authValue = null;

    @Override
    public AuthType getType() { return AuthType.Parameter; }

    @Override
    public String getName() { return name; }

    @Override
    public String[] getOptionNames() { return optionNames; }

    @Override
    public boolean requiresUsername() { return false; }

    @Override
    public boolean requiresPassword() { return false; }

    @Override
    public void authenticate(AuthContext context) {
        authValue = context.buildStringFromPattern(patternParts);
    }

    @Override
    public void reauthenticate(AuthContext context) {
        authenticate(context);
    }

    @Override
    public void close(AuthContext context) {
        authValue = null;
    }

    @Override
    public boolean authenticationPending() {
        return authValue == null;
    }

    @Override
    public void setHttpHeaders(AuthContext context, HttpRequestBase request, RequestType requestType) {
        // The paramName may have come from metadata, or from user options.
        String paramName = this.paramName;
        // Without a name from the constructor, the native adapter's connection property is tried;
        // a missing meta map or adapter just skips this step.
        if (paramName == null) {
            MetaMap metaMap = context.getMetaMap();
            AbstractNativeAdapter adapter = metaMap == null ? null : metaMap.getNativeAdapter();
            paramName = adapter == null ? null : (String)adapter.getConnectionProperty("AuthParam");
        }
        // The AuthParam option is the last source.
        if (paramName == null) {
            paramName = context.getOptions().getString("AuthParam");
        }

        // Login requests, a missing value, and a null or empty name all leave the request
        // unchanged.
        if (requestType != RequestType.LOGIN && authValue != null && !StringUtils.isNullOrEmpty(paramName)) {
            String scheme = request.getURI().getScheme();
            // Only http and https URIs get the parameter; any other scheme is left as it is.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                // Use a UriBuilder to create a string of the new URI with the parameter set.
                UriBuilder uriBuilder = new UriBuilder(request.getURI());
                try {
                    uriBuilder.setParameter(paramName, authValue);
                    // The request receives a new URI rebuilt from the builder text; a syntax error
                    // there is rethrown through ExceptionFactory.
                    request.setURI(new URI(uriBuilder.toString()));
                } catch (URISyntaxException ex) {
                    throw ExceptionFactory.uriSyntaxException(ex);
                }
            }
        }
    }

    @Override
    public void examineHttpResponse(HttpResponse httpResponse, RequestType requestType) {
    }
}

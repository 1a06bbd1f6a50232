/*
 * Authenticates by adding one query parameter to each outgoing request URL. authenticate builds
 * the value from the configured patterns through the context and stores it. authenticationPending
 * is true until that value is set, and close clears it. setHttpHeaders picks the parameter name
 * from the constructor value first, then the native metadata's "AuthParam" connection property,
 * then the "AuthParam" option. It rewrites the URI only for http or https requests other than
 * LOGIN.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeMetadataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.UriBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DatabaseMetadata;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * An Authentication provider that takes fixed parameters from a pattern of the connection properties and attaches them to the URL query.
 */
public class ParameterAuthenticator implements Authenticator
{
  private final String name;
  private final String[] optionNames;
  /**
   * Null means not yet authenticated, or closed.
   */
  private String paramValue = null;
  private final String paramName;
  private final String[] patterns;

  public ParameterAuthenticator(String name, String paramName, String[] patterns, String[] optionNames) {
    this.name = name;
    this.paramName = paramName;
    this.patterns = patterns;
    this.optionNames = optionNames;
  }

  /** Backward compatibility constructor - the last argument is ignored */
  @Deprecated
  public ParameterAuthenticator(String name, String paramName, String[] patterns, String[] optionNames, String permission)
  {
    this(name, paramName, patterns, optionNames);
  }

  @Override
  public AuthType getType() {
    return AuthType.Parameter;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String[] getOptionNames() {
    return optionNames;
  }

  @Override
  public boolean requiresUsername() {
    return false;
  }

  @Override
  public boolean requiresPassword() {
    return false;
  }

  @Override
  public void authenticate(AuthContext context) {
    // Whatever the pattern build returns decides authenticationPending, so a null result leaves
    // the authenticator pending.
    paramValue = context.buildStringFromPattern(patterns);
  }

  @Override
  public void reauthenticate(AuthContext context) {
    authenticate(context);
  }

  @Override
  public void close(AuthContext context) {
    paramValue = null;
  }

  @Override
  public boolean authenticationPending() {
    return paramValue == null;
  }

  @Override
  public void setHttpHeaders(AuthContext context, HttpRequestBase request, CommandType cmd)
  {
    String pName = this.paramName;
    if(pName == null) {
      DatabaseMetadata dbMeta = context.getMetaMap();
      // Assumes the native metadata object is a NativeMetadataAdapter. A missing metadata map
      // skips this lookup.
      NativeMetadataAdapter adapter = dbMeta == null ? null : ((NativeMetadataAdapter) dbMeta.getNativeMetadata());
      pName = adapter == null ? null : (String) adapter.getConnectionProperty("AuthParam");
    }
    if (pName == null)
    {
      pName = context.getOptions().getString("AuthParam");
    }
    // LOGIN requests, a missing value or a blank name leave the URL untouched.
    if(cmd != CommandType.LOGIN && paramValue != null && !StringUtils.isBlank(pName))
    {

      String scheme = request.getURI().getScheme();
      // URIs with any other scheme are passed through unchanged.
      if ("http".equals(scheme) || "https".equals(scheme))
      {
        UriBuilder builder = new UriBuilder(request.getURI());
        try
        {
          builder.setParameter(pName, paramValue);
          // The rebuilt URI replaces the request's URI, and a syntax failure is converted into the
          // driver's URI error.
          request.setURI(new URI(builder.toString()));
        }
        catch (URISyntaxException e)
        {
          throw PhoenixErrorFactory.createUriSyntaxError(e);
        }
      }
    }
  }

  @Override
  public void examineHttpResponse(HttpResponse response, CommandType cmd)
  {

  }
}

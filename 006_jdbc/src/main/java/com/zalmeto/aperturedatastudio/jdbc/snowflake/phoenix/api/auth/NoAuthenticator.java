/*
 * Authenticator for services used without credentials. It has the fixed name none, no option
 * names, and empty lifecycle and header hooks, so requests pass through unchanged.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.CommandType;

/**
  * A authenticator that does nothing. It must be used with care, and only when the API makes
  * sense without authentication.
  */
public class NoAuthenticator implements Authenticator {

 @Override
 public String getName() {
   return "none";
 }

 @Override
 public AuthType getType() {
   return AuthType.None;
 }

 @Override
 public String[] getOptionNames() {
   // Returns the interface's shared empty array rather than null, so callers can iterate over it.
   return NO_OPTION_NAMES;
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
 public void authenticate(AuthContext authContext) {
 }

 @Override
 public void reauthenticate(AuthContext authContext) {
 }

 @Override
 public void close(AuthContext authContext) {
 }

 @Override
 public boolean authenticationPending() {
   // Always ready, so no authentication step is awaited before requests.
   return false;
 }

 @Override
 public void setHttpHeaders(AuthContext authContext, HttpRequestBase request, CommandType requestTypeIndex) {
 }

 @Override
 public void examineHttpResponse(HttpResponse response, CommandType requestTypeIndex) {
 }
}

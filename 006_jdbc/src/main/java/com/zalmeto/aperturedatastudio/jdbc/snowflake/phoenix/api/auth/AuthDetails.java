/*
 * Mutable holder for authentication outcome fields, tokens and key material. Every field starts
 * null, and secrets are char arrays, which can be cleared in place.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ResultResponse;

public class AuthDetails {
  public String error = null;
  public String code = null;
  public char[] accessToken = null;
  public char[] refreshToken = null;
  public String scope = null;
  public char[] clientSecret = null;
  public char[] sessionToken = null;
  public char[] privateKey = null;
  public char[] passphrase = null;
  public ResultResponse keyContext = null;
}

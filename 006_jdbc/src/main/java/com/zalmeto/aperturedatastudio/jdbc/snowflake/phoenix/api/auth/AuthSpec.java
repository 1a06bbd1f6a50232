/*
 * Splits a service target into an optional ExecutionState scheme prefix and the remaining target.
 * The two-argument constructor takes both parts already separated.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.auth;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ExecutionState;

public class AuthSpec {

  public final ExecutionState scheme;
  public final String target;

  public AuthSpec(String target) {
    this.scheme = ExecutionState.fromPrefix(target);
    if (this.scheme == null) {
      this.target = target;
    }
    else {
      // strip leading protocol.
      this.target = target.substring(this.scheme.name().length() + 1);
    }
  }

  public AuthSpec(ExecutionState schemeValue, String targetValue) {
    this.scheme = schemeValue;
    this.target = targetValue;
  }
}

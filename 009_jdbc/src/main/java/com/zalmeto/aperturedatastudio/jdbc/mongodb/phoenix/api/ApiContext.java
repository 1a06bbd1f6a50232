/*
 * Gives API code connection properties, per-request JSON status lines and log-level checks.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import org.apache.http.client.methods.HttpRequestBase;

import java.util.logging.Level;

public interface ApiContext
{
  String getProperty(String name);

  JsonStatusLine forRequest(HttpRequestBase request);

  boolean isLoggable(Level level);

  void log(Level level, String message);
}

/*
 * Declares what a REST response handler exposes: the HTTP status and response buffer it records,
 * the result set, URI state and query result it works with, the response-handling call and a
 * progress listener.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import org.apache.http.HttpResponse;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ProgressListener;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ApiResponse;

public interface RestResponseHandler {

  void setStatus(int status);

  int getStatus();

  ApiResponse getBuffer();

  void setBuffer(ApiResponse buffer);

  ResultSetBase getSource();

  UriBuilder getState();

  QueryResult getResult();

  int handleResponse(RestSession connection, HttpResponse response);

  void setListener(ProgressListener listener);

  ProgressListener getListener();
}

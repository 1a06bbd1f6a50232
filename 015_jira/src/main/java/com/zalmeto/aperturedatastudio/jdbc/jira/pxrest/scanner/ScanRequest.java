/*
 * Holds one scan target: a path, the SchemaNode that collects the inferred schema, and the query
 * parameters taken from the EndpointRequest once, at construction.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import org.apache.http.NameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.EndpointRequest;

public class ScanRequest
{
  private final SchemaNode dto;
  private String path;
  private final NameValuePair[] parameters;
  
  public ScanRequest(String path, SchemaNode dto, EndpointRequest endpoint)
  {
    this.path = path;
    this.dto = dto;
    parameters = endpoint.getQueryParams();
  }
  
  public SchemaNode getDto() {
    return dto;
  }
  
  public String getPath() {
    return path;
  }
  
  public NameValuePair[] getParameters() {
    return parameters;
  }
  
  /**
   * Changes this request in place and returns it for chaining: prefix "issue" with path "fields"
   * gives "issue/fields".
   */
  public ScanRequest prependPath(String prefix) {
    path = (prefix + '/' + path);
    return this;
  }
}

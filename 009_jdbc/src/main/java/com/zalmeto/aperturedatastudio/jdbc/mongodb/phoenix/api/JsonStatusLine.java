/*
 * An HTTP status line that also carries a parsed Jackson JSON node.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.StatusLine;

public abstract interface JsonStatusLine extends StatusLine
{
  public abstract JsonNode getJson();
}

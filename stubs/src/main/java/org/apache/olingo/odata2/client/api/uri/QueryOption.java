package org.apache.olingo.odata2.client.api.uri;

/**
 * Stand-in for the OData2 client library's system query options;
 * each prints as its name in the URI, e.g. $filter.
 */
public enum QueryOption {
  FILTER("$filter"), ORDERBY("$orderby"), TOP("$top"), SKIP("$skip"), SELECT("$select"), EXPAND("$expand"),
  FORMAT("$format"), INLINECOUNT("$inlinecount");

  private final String text;

  QueryOption(String text) {
    this.text = text;
  }

  @Override
  public String toString() {
    return text;
  }
}

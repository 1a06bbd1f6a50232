package org.apache.olingo.odata2.client.api.uri;

import java.net.URI;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the OData2 client library's URI builder: builds
 * entity set and entry URIs with OData2 key literals, e.g. Items(5L) or Items(A='x',B=2).
 */
public class URIBuilder {
  private final StringBuilder uri;
  private final Map<String, String> queryOptions = new java.util.LinkedHashMap<>();

  public URIBuilder(String serviceRoot) {
    uri = new StringBuilder(serviceRoot.endsWith("/") ? serviceRoot.substring(0, serviceRoot.length() - 1) : serviceRoot);
  }

  public URIBuilder appendEntitySetSegment(String entitySet) {
    uri.append('/').append(entitySet);
    return this;
  }

  /** A key of one value: (value). */
  public URIBuilder appendKeySegment(Object value) {
    uri.append('(').append(literal(value)).append(')');
    return this;
  }

  /** A key of several values: (name=value,...). */
  public URIBuilder appendKeySegment(Map<String, Object> values) {
    uri.append('(');
    String separator = "";
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      uri.append(separator).append(entry.getKey()).append('=').append(literal(entry.getValue()));
      separator = ",";
    }
    uri.append(')');
    return this;
  }

  public URIBuilder appendMetadataSegment() {
    uri.append("/$metadata");
    return this;
  }

  public URIBuilder appendCountSegment() {
    uri.append("/$count");
    return this;
  }

  /** Sets a system query option such as $filter; a later call for the same option replaces it. */
  public URIBuilder addQueryOption(QueryOption option, String value) {
    queryOptions.put(option.toString(), value);
    return this;
  }

  public URIBuilder filter(String filter) {
    return addQueryOption(QueryOption.FILTER, filter);
  }

  public URIBuilder orderBy(String orderBy) {
    return addQueryOption(QueryOption.ORDERBY, orderBy);
  }

  public URIBuilder top(int top) {
    return addQueryOption(QueryOption.TOP, String.valueOf(top));
  }

  public URIBuilder skip(int skip) {
    return addQueryOption(QueryOption.SKIP, String.valueOf(skip));
  }

  /** The URI with its query options, their values percent-encoded. */
  public URI build() {
    StringBuilder text = new StringBuilder(uri.toString().replace(" ", "%20"));
    char separator = '?';
    for (Map.Entry<String, String> option : queryOptions.entrySet()) {
      text.append(separator).append(option.getKey()).append('=')
          .append(java.net.URLEncoder.encode(option.getValue(), java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20"));
      separator = '&';
    }
    return URI.create(text.toString());
  }

  private static String literal(Object value) {
    if (value instanceof String) {
      return "'" + ((String) value).replace("'", "''") + "'";
    }
    if (value instanceof UUID) {
      return "guid'" + value + "'";
    }
    if (value instanceof Long) {
      return value + "L";
    }
    if (value instanceof java.math.BigDecimal) {
      return ((java.math.BigDecimal) value).toPlainString() + "M";
    }
    return String.valueOf(value);
  }
}

/*
 * Sends one sample request for an endpoint and turns the response into a schema tree, then picks
 * the node that holds the rows and the path to it. scanSampleUri resolves a relative URI through
 * the request and rewrites its query with normalizeUri. It runs the request through
 * executeSampleRequest and parses the response with JsonScanner into a SchemaNode, which is either
 * a fresh unnamed root or one seeded from the given table. It then finds the data node, either by
 * descending through single-child containers or by following the endpoint's response path. Finally
 * it adds fields to that node for the query, the JSON body and the path params. The status code
 * and reason phrase are kept in fields, so getStatusCode and getMessage reflect only the most
 * recent scan of this instance.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.CharArrayBuffer;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.HandlerConfig;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.HttpMethod;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.RequestType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ManagedResource;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResponseFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ResultData;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.show.ShowFormat;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.RestRequest;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.EndpointRequest;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.RequestExecutor;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.JsonTable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class SampleScanner {
  /**
   * Set by scanSampleUri once the sample has executed; it is 0 before any scan and keeps the
   * previous scan's value if a later scan fails before execution.
   */
  private int statusCode;
  private String message;

  public ScanRequest scanSampleUri(
      Request request, EndpointRequest endpoint, JsonTable table,
      ScannerConfig config
  ) throws IOException {

    // Declared outside the try so the finally block can close the response data even when parsing
    // or path walking throws.
    ResultData jsonData = null;
    try {
      HttpMethod method = endpoint.getMethod();
      URI uri = endpoint.getUri();
      // A URI with no scheme is treated as relative: it is percent-decoded as UTF-8 and passed to
      // the request, which returns the full service URI.
      if (uri.getScheme() == null) {
        uri = request.getAugmentedServiceName(URLDecoder.decode(uri.toString(), "UTF-8"), null);
      }

      String body = endpoint.getBody();
      // The body is sent as a UTF-8 entity only when it is non-empty; a null or empty body gives a
      // request with no entity.
      HttpRequestBase httpRequestBase = method.createRequest(
          normalizeUri(uri).toString(), StringUtils.isEmpty(
              body) ? null : new StringEntity(body, StandardCharsets.UTF_8));

      // The Request passed in must also be a RequestExecutor, because it is cast here.
      ManagedResource executedQuery = executeSampleRequest(
          (RequestExecutor) request, endpoint, httpRequestBase);
      jsonData = executedQuery.getData();
      this.statusCode = executedQuery.getStatusCode();
      this.message = executedQuery.getReasonPhrase();
      // Logging
      LogBuilder logBuilder = request.logBuilder;
      if (logBuilder.isFineLoggable()) {
        logBuilder.startLogMessage()
            .addLogPair("sample", jsonData.toString())
            .log(Level.FINE, "Scanner.scanSampleURI");
      }
      if (logBuilder.isConfigLoggable()) {
        logBuilder.startLogMessage("Starting scan")
            .addLogPair("format", request.getConfigOptions().getString("SchemaFormat"))
            .addLogPair("uri", uri.toString())
            .log(Level.CONFIG, "Scanner.scanSampleURI");
      }

      // Get Schema
      long scanStart = System.currentTimeMillis();
      SchemaNode root = (table == null ? new SchemaNode("", config) : new SchemaNode(table,
          config));
      SchemaNode finalSchemaNode;
      // HTML responses are first converted by HtmlConverter and wrapped in a new ResultData; every
      // other format is parsed directly from the returned data by the same scanner.
      if (executedQuery.getFormat() == ResponseFormat.HTML) {
        finalSchemaNode = new JsonScanner().parse(
            new ResultData(new HtmlConverter().convert(executedQuery)), root);
      } else if (executedQuery.getFormat() == ResponseFormat.CSV) {
        finalSchemaNode = new JsonScanner().parse(jsonData, root);
      } else if (executedQuery.getFormat() == ResponseFormat.XML) {
        finalSchemaNode = new JsonScanner().parse(jsonData, root);
      } else {
        finalSchemaNode = new JsonScanner().parse(jsonData, root);
      }
      // Default result: an empty path over the whole parsed tree. It is replaced below only if a
      // path was built.
      ScanRequest urlDto = new ScanRequest("", finalSchemaNode, endpoint);
      StringBuilder path = new StringBuilder();
      SchemaNode change = finalSchemaNode;

      // Without a response path, descend through single-child containers;
      // otherwise follow the given path, adding levels that are missing.
      if (endpoint.getResponsePath() == null) {
        // Stops at the first array, at an object with several children, or at a scalar child.
        // Example: {"data":{"items":[...]}} descends to data, giving path "/data", then to items,
        // giving "/data/items"; the loop ends because items is an array.
        while (change.isObject() && change.hasSingleChild()) {
          SchemaNode child = change.getSingleChild();
          if (child.isArray() || child.isObject()) {
            path.append('/').append(child.getName());
            change = child;
          } else {
            break;
          }
        }
      } else {
        // Empty segments from a leading or doubled slash are skipped, so "/results/items" yields
        // the path "/results/items" and visits results, then items.
        String[] pathArray = endpoint.getResponsePath().split("/");
        for (String p : pathArray) {
          if (!p.isEmpty()) {
            path.append('/').append(p);
            SchemaNode newChange = change.getChild(p);
            // When an array has no child with this name, the name is looked up under the array's
            // first child, which is where element fields live.
            if (newChange == null && change.isArray()) {
              Collection<SchemaNode> children = change.getChildren();
              if (children != null && children.size() > 0) {
                SchemaNode firstChild = children.iterator().next();
                newChange = firstChild.getChild(p);
              }
            }
            if (newChange == null) {
              // Level is missing, so add it.
              change = change.addChild(p);
            } else {
              change = newChange;
            }
          }
        }
      }

      if (path.length() > 0) {
        urlDto = new ScanRequest(path.toString(), change, endpoint);
      }

      // Request parameters are attached to the node held by the result, i.e. the selected data
      // node rather than the root when a path was found.
      addRequestParams(
          urlDto.getDto(), uri, httpRequestBase, body, endpoint.getPathParams());

      long scanFinish = System.currentTimeMillis();
      if (logBuilder.isConfigLoggable()) {
        logBuilder.startLogMessage("Scan complete")
            .addLogPair("duration", ShowFormat.duration(scanFinish - scanStart))
            .addLogPair("path", urlDto.getPath())
            .log(Level.CONFIG, "Scanner.scanSampleURI");
      }
      return urlDto;
    } catch (URISyntaxException e) {
      // URISyntaxException from URI resolution or normalizeUri is rethrown wrapped as
      // ApiException; IOException propagates unchanged.
      throw ApiException.wrap(e);
    } finally {
      StringUtils.closeQuietly(jsonData);
    }
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Execute a sample request object to derive the structure.
   */
  protected ManagedResource executeSampleRequest(
      RequestExecutor client,
      EndpointRequest ua,
      HttpRequestBase request
  ) {
    // The StringUtils accept and content-type headers are set first. Each endpoint query param is
    // then set as a header, and setHeader overwrites an existing header with the same name.
    request.setHeader(StringUtils.ACCEPT_HEADER);
    request.setHeader(StringUtils.CONTENT_TYPE_HEADER);
    if (ua.getQueryParams() != null) {
      for (NameValuePair param : ua.getQueryParams()) {
        request.setHeader(param.getName(), param.getValue());
      }
    }

    // Always runs as a SELECT expecting STREAM_JSON, tagged "sampleURI".
    return client.executeRequest(
        request, RequestType.SELECT, null, ResponseFormat.STREAM_JSON, "sampleURI");
  }

  /**
   * Adds fields derived from the query of GET requests, the body of POST requests and the map
   * params of the endpoint.
   */
  private void addRequestParams(
      SchemaNode dto, URI uri, HttpRequestBase request, String body,
      Map<String, String> pathParams
  ) {
    // Only GET contributes query params and only POST contributes its body; other methods get path
    // params alone.
    if (request instanceof HttpGet) {
      addQueryParams(dto, uri);
    } else if (request instanceof HttpPost) {
      addBodyParams(dto, body);
    }

    // pathParams must not be null, since isEmpty is called on it directly.
    if (!pathParams.isEmpty()) {
      addMapParams(dto, pathParams);
    }
  }

  /**
   * Extract any query params from the URI.
   */
  protected void addQueryParams(SchemaNode dto, URI uri) {
    String query = uri.getQuery();
    if (StringUtils.isEmpty(query)) {
      return;
    }

    for (String param : StringUtils.split((CharSequence) query, '&')) {
      int p = param.indexOf('=');
      // p > 0 skips parts with no '=' (a bare "flag") and parts with an empty name ("=x").
      if (p > 0) {
        String rawName = RestRequest.decodeQuery(param.substring(0, p));
        String name = rawName;
        String value = RestRequest.decodeQuery(param.substring(p + 1));
        JsonNodeType type;
        // Rename the parameter when it clashes with an existing field of another type.
        if (dto.getChild(name) != null) {
          SchemaNode lhs = dto.getChild(name);
          DataType lhsType = dto.getChild(name).finalizeType();
          ScanResult result = ValueTypeDetector.asNumber(value);
          if (result == null) {
            result = ValueTypeDetector.asBoolean(value);
          }
          if (result == null) {
            result = new ScanResult(DataType.VarChar, value.length(), 0);
          }
          DataType rhsType = result.type;
          if (lhs.getName().equals(name)
              && !lhsType.name().equals(rhsType.name())) {
            DataType xdType = DataType.promote(lhsType, rhsType);
            if (!lhsType.equals(xdType) || rhsType.isComplex() || lhsType.isComplex()) {
              name += "_param";
            }
          }
        }

        // Detection is repeated for the JsonNodeType: "42" gives NUMBER; a value that asBoolean
        // accepts gives BOOLEAN; anything else gives STRING.
        if (ValueTypeDetector.asNumber(value) == null) {
          type = null;
        } else {
          type = JsonNodeType.NUMBER;
        }

        if (type == null) {
          if (ValueTypeDetector.asBoolean(value) == null) {
            type = null;
          } else {
            type = JsonNodeType.BOOLEAN;
          }
          if (type == null) {
            type = JsonNodeType.STRING;
          }
        }

        // name may carry the "_param" suffix while rawName keeps the decoded original. false marks
        // it as a query or body field, unlike the true used for map params.
        dto.addField(name, rawName, value, type, false);
      }
    }
  }

  /**
   * Extract and JSON fields from the body of the request.
   */
  private void addBodyParams(SchemaNode dto, String body) {
    // A null body adds nothing, and a body that fails to parse as JSON is ignored without error.
    if (body == null) {
      return;
    }

    JsonNode node = null;
    try {
      node = StringUtils.OBJECT_MAPPER.readTree(body);
    } catch (IOException e) {
      // Body isn't JSON, so ignore.
      return;
    }

    // Starts with an empty name and path, so top-level keys become field names directly.
    addJsonNode(node, "", "", dto);
  }

  /**
   * Extract fields from the custom defined map params in the API Method.
   */
  protected void addMapParams(SchemaNode dto, Map<String, String> pathParams) {
    for (Map.Entry<String, String> entry : pathParams.entrySet()) {
      JsonNodeType type;
      // Map params are typed only as NUMBER or STRING, with no boolean check. The key serves as
      // both field name and path.
      if (ValueTypeDetector.asNumber(entry.getValue()) == null) {
        type = JsonNodeType.STRING;
      } else {
        type = JsonNodeType.NUMBER;
      }

      dto.addField(entry.getKey(), entry.getKey(), entry.getValue(), type, true);
    }
  }

  /**
   * Returns null for null and the URI itself when it has no query. Otherwise the query is parsed
   * as UTF-8 '&'-separated pairs, each pair is expanded by HandlerConfig.expandParameter into zero
   * or more pairs, and the URI is rebuilt in the same order.
   */
  protected URI normalizeUri(URI uri) throws URISyntaxException {
    if (uri == null) {
      return null;
    }

    if (uri.getQuery() == null) {
      return uri;
    }

    // clearParameters drops the original query so that only the expanded pairs end up in the
    // rebuilt URI.
    URIBuilder builder = new URIBuilder(uri).clearParameters();
    CharArrayBuffer buf = new CharArrayBuffer(uri.getQuery().length());
    buf.append(uri.getQuery());
    List<NameValuePair> params = URLEncodedUtils
        .parse(buf, StandardCharsets.UTF_8, '&');
    for (NameValuePair entry : params) {
      for (NameValuePair param : HandlerConfig.expandParameter(entry)) {
        builder.addParameter(param.getName(), param.getValue());
      }
    }

    return builder.build();
  }

  protected void addJsonNode(
      JsonNode source, String fieldName, String path, SchemaNode target
  ) {
    // Example trace for {"a":{"b":[1,2]}}: the value 1 becomes field "a_b_0" at path "a/b[0]" with
    // type NUMBER, and 2 becomes "a_b_1" at "a/b[1]". A top-level array [5] gives field "_0" at
    // path "[0]".
    if (source.isValueNode()) {
      target.addField(fieldName, path, source.asText(),
          source.getNodeType(), false);
    }

    if (source.isArray()) {
      addArrayNode((ArrayNode) source, fieldName, path, target);
    }

    if (source.isObject()) {
      addObjectNode((ObjectNode) source, fieldName, path, target);
    }
  }

  private void addArrayNode(
      ArrayNode source, String fieldName, String path, SchemaNode target
  ) {
    for (int i = 0; i < source.size(); i++) {
      // Element names append "_i" and paths append "[i]"; a null name is treated as empty.
      addJsonNode(source.get(i), (fieldName == null ? "" : fieldName) + "_" + i, path + "[" + i
          + "]", target);
    }
  }

  private void addObjectNode(
      ObjectNode source, String fieldName, String path, SchemaNode target
  ) {
    Iterator<Map.Entry<String, JsonNode>> it = source.fields();
    while (it.hasNext()) {
      Map.Entry<String, JsonNode> next = it.next();
      // The prefixes are empty at the top level, so the first-level keys are used as given without
      // a leading "_" or "/".
      String namePrefix = StringUtils.isEmpty(fieldName) ? "" : fieldName + '_';
      String pathPrefix = StringUtils.isEmpty(path) ? "" : path + '/';
      addJsonNode(
          next.getValue(), namePrefix + next.getKey(), pathPrefix + next.getKey(), target);
    }
  }

}

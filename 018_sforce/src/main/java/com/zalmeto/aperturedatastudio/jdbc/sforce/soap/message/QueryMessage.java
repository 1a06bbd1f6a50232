/*
 * Builds and sends the three partner-API query calls, query, queryMore and queryAll, and parses
 * the reply into a QueryResult. Each public method fills the four fields that choose the body
 * element name, its single child element and the batch size, then calls request. serialize reads
 * those fields to write the envelope, and parse reads the response. The fields are overwritten on
 * every call, so an instance handles one call at a time.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ApiContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.ApiResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.OperationType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.io.XmlUtil;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.ApiType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapQueryReader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlElement;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.CallOptionsHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.QueryOptionsHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.SessionHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.QueryResult;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class QueryMessage extends SoapQueryReader {

  /**
   * Name of the operation element in the body; queryParamName names its only child, which carries
   * value.
   */
  private String operationName;
  private String queryParamName;
  private String value;
  private int batchSize;

  public QueryMessage(ApiContext context, SfWebServiceSession session) {
    super(context, session);
  }

  public QueryResult query(String queryString, int batchSize) throws IOException {
    this.operationName = "query";
    this.queryParamName = "queryString";
    this.value = queryString;
    this.batchSize = batchSize;
    return parse(request(ApiType.PARTNER, OperationType.SELECT, "Query"));
  }

  /**
   * Sends a locator taken from an earlier result instead of query text, under a queryLocator
   * child.
   */
  public QueryResult queryMore(String queryLocator, int batchSize) throws IOException {
    this.operationName = "queryMore";
    this.queryParamName = "queryLocator";
    this.value = queryLocator;
    this.batchSize = batchSize;
    return parse(request(ApiType.PARTNER, OperationType.SELECT, "QueryMore"));
  }

  public QueryResult queryAll(String queryString, int batchSize) throws IOException {
    this.operationName = "queryAll";
    this.queryParamName = "queryString";
    this.value = queryString;
    this.batchSize = batchSize;
    return parse(request(ApiType.PARTNER, OperationType.SELECT, "QueryAll"));
  }

  @Override
  protected void serialize() {
    startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
    startElement("soap:Header");
    new SessionHeader(session, this, SoapNamespace.PARTNER);
    new CallOptionsHeader(this, SoapNamespace.PARTNER);
    // A batchSize of 0 puts apiVersion in the query-options header instead: batchSize 500 sends
    // 500, while batchSize 0 sends whatever apiVersion holds.
    new QueryOptionsHeader(this, batchSize == 0 ? apiVersion : batchSize);
    pop();
    startElement("soap:Body");
    startElement(operationName, "xmlns", SoapNamespace.PARTNER.getUri(),
        "xmlns:ns2", SoapNamespace.FAULT.getUri(),
        "xmlns:ns3", SoapNamespace.SOBJECT.getUri());
    writeElement(queryParamName, value);
    // These three pops close the operation element, the body and the envelope, in that order.
    pop();
    pop();
    pop();
  }

  @Override
  protected com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.QueryResult parse(ApiResponse response) throws IOException {
    try (InputStream in = response.getInputStream()) {
      XMLStreamReader parser = XmlUtil.newXMLInputFactoryInstance().createXMLStreamReader(in);
      // advance to query result section
      if (!XmlElement.isElement(parser, "result")) {
        return new QueryResult();
      }
      return parseQueryResult(parser, "result");
    } catch (XMLStreamException ex) {
      throw new IOException(ex);
    } catch (FactoryConfigurationError ex) {
      throw new IOException(ex);
    }
  }
}

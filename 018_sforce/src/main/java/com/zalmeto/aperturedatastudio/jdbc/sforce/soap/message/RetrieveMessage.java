/*
 * Fetches records of one sObject type by id through the partner retrieve call and collects them
 * into a QueryResult. retrieve stores the field list, the type and the ids, then calls request.
 * serialize writes them beneath session, call-option and query-option headers, and parse walks the
 * reply's result elements through parseSObject from SoapQueryReader. The fields are overwritten on
 * every call, so an instance serves one call at a time.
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
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.SObjectData;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class RetrieveMessage extends SoapQueryReader {

  private String fieldList;
  private String sObjectType;
  private List<String> ids;

  public RetrieveMessage(ApiContext context, SfWebServiceSession session) {
    super(context, session);
  }

  public QueryResult retrieve(String fieldList, String tableName, List<String> ids) throws IOException {
    this.fieldList = fieldList;
    this.sObjectType = tableName;
    this.ids = ids;
    return parse(request(ApiType.PARTNER, OperationType.SELECT, "Retrieve"));
  }

  @Override
  protected void serialize() {
    startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
    startElement("soap:Header");
    new SessionHeader(session, this, SoapNamespace.PARTNER);
    new CallOptionsHeader(this, SoapNamespace.PARTNER);
    new QueryOptionsHeader(this, apiVersion);
    pop();
    startElement("soap:Body");
    startElement("retrieve", "xmlns", SoapNamespace.PARTNER.getUri(),
        "xmlns:ns2", SoapNamespace.FAULT.getUri(),
        "xmlns:ns3", SoapNamespace.SOBJECT.getUri());
    writeElement("fieldList", fieldList);
    writeElement("sObjectType", sObjectType);
    // One ids element is written per id, in list order; a null list throws a NullPointerException
    // here.
    for (String id : ids) {
      writeElement("ids", id);
    }
    pop();
    pop();
    pop();
  }

  @Override
  protected QueryResult parse(ApiResponse response) throws IOException {
    try (InputStream in = response.getInputStream()) {
      XMLStreamReader parser = XmlUtil.newXMLInputFactoryInstance().createXMLStreamReader(in);
      QueryResult qr = new QueryResult();
      // The loop runs while isElement reports a result element and the reader still has events
      // left, and it parses one record per pass.
      while (XmlElement.isElement(parser, "result") && parser.hasNext()) {
        SObjectData record = parseSObject(parser, parser.getLocalName());
        // Null records and records with no fields are dropped, so the result can hold fewer
        // records than ids sent: three ids whose replies give one empty record yield two records.
        if (record != null && !record.getFields().isEmpty()) {
          qr.getRecords().add(record);
        }
      }
      return qr;
    } catch (XMLStreamException ex) {
      throw new IOException(ex);
    } catch (FactoryConfigurationError ex) {
      throw new IOException(ex);
    }
  }
}

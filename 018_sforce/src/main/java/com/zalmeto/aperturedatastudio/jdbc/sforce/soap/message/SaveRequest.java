/*
 * Builds and sends partner-API create, update and upsert calls for lists of SObject records and
 * returns the result elements of the matching response. Each public method sets the operation
 * name, the records and the external id field, then invokes the call; serialize reads those three
 * fields to name the body element and to write one sObjects element per record. The three calls
 * share one body layout; only the element name differs, and upsert adds a leading
 * externalIdFieldName child.
 */
package com.zalmeto.aperturedatastudio.jdbc.sforce.soap.message;

import com.zalmeto.aperturedatastudio.jdbc.sforce.adapter.SfWebServiceSession;
import org.apache.http.NameValuePair;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.sforce.phoenix.api.core.OperationType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.ApiType;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SfReaderBase;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapNamespace;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.SoapParameter;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlElement;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.XmlResponse;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.CallOptionsHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.header.SessionHeader;
import com.zalmeto.aperturedatastudio.jdbc.sforce.soap.structs.SObject;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class SaveRequest extends SfReaderBase {
   /**
    * Local name of the body element, written with an ns1: prefix, for example ns1:create.
    */
   private String operation;
   private List<SObject> sObjects;
   /**
    * Only upsert sets this. create and update reset it to null, so a value left by an earlier
    * upsert on the same instance is not written again.
    */
   private String externalIdFieldName;

   public SaveRequest(ConnectionContext context, SfWebServiceSession session) {
      super(context, session);
   }

   public List<XmlElement> create(List<SObject> records) throws IOException {
      this.operation = "create";
      this.sObjects = records;
      this.externalIdFieldName = null;
      return XmlResponse.parse(this.invoke(ApiType.PARTNER, OperationType.INSERT, "Create"), "createResponse").getList("result");
   }

   public List<XmlElement> update(List<SObject> records) throws IOException {
      this.operation = "update";
      this.sObjects = records;
      this.externalIdFieldName = null;
      return XmlResponse.parse(this.invoke(ApiType.PARTNER, OperationType.UPDATE, "Update"), "updateResponse").getList("result");
   }

   public List<XmlElement> upsert(String externalIdField, List<SObject> records) throws IOException {
      this.operation = "upsert";
      this.sObjects = records;
      this.externalIdFieldName = externalIdField;
      // Upsert is sent with the UPDATE operation type, the same as update.
      return XmlResponse.parse(this.invoke(ApiType.PARTNER, OperationType.UPDATE, "Upsert"), "upsertResponse").getList("result");
   }

   @Override
   protected void serialize() {
      this.startElement("soap:Envelope", "xmlns:soap", SoapNamespace.SOAP.getUri());
      this.startElement("soap:Header");
      new SessionHeader(this.session, this, SoapNamespace.PARTNER);
      new CallOptionsHeader(this, SoapNamespace.PARTNER);
      this.pop();
      this.startElement("soap:Body");
      this.startElement("ns1:" + this.operation, "xmlns:ns1", SoapNamespace.PARTNER.getUri(), "xmlns:ns2", SoapNamespace.FAULT.getUri(), "xmlns:ns3", SoapNamespace.SOBJECT.getUri(), "xmlns:xsi", SoapNamespace.XSI.getUri());
      // For upsert("Key", records), the body starts with ns1:externalIdFieldName Key before any
      // record.
      if (this.externalIdFieldName != null) {
         this.writeElement("ns1:externalIdFieldName", this.externalIdFieldName);
      }

      Iterator recordIterator = this.sObjects.iterator();

      Object field;
      while(recordIterator.hasNext()) {
         SObject record = (SObject)recordIterator.next();
         this.startElement("ns1:sObjects");
         // Each record writes, in order, its type, its fieldsToNull names, its id and then its
         // fields.
         this.writeElement("ns3:type", record.getType());

         Iterator nullFieldIterator = record.getFieldsToNull().iterator();

         String fieldName;
         while(nullFieldIterator.hasNext()) {
            fieldName = (String)nullFieldIterator.next();
            this.writeElement("ns3:fieldsToNull", fieldName);
         }

         // A record without an id gets an empty ns3:id marked xsi:nil true; otherwise the id is
         // the element's text. Both branches leave ns3:id open for the pop that follows.
         if ((record.getId() == null)) {
            this.startElement("ns3:id", "xsi:nil", "true");
         } else {
            this.startElement("ns3:id");
            this.writeText(record.getId());
         }

         this.pop();
         Iterator fieldIterator = record.getFields().iterator();

         // Fields are either plain name/value pairs or structured parameters
         while(fieldIterator.hasNext()) {
            field = fieldIterator.next();
            if (field instanceof NameValuePair) {
               NameValuePair pair = (NameValuePair)field;
               this.writeField(pair);
            } else {
               // Anything that is not a NameValuePair is cast to SoapParameter, so a field of any
               // other type throws ClassCastException.
               SoapParameter parameter = (SoapParameter)field;
               this.writeParameter(parameter);
            }
         }

         // Closes this record's ns1:sObjects before the next record starts. An empty record list
         // leaves the body element holding only the optional externalIdFieldName.
         this.pop();
      }

      this.pop();
      this.pop();
      this.pop();
   }
}

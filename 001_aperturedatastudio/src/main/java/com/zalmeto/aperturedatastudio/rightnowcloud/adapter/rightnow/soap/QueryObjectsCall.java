/*
 * Sends a query for generic objects through the SOAP transport and returns the parsed result.
 * queryObjects writes the query as given and derives the object's namespace and type name from the
 * upper-cased text after FROM. It writes those as an ObjectTemplates element typed as a generic
 * object, adds the page size, invokes the call and parses one Result element.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;

import static javax.xml.stream.XMLStreamConstants.END_ELEMENT;
import static javax.xml.stream.XMLStreamConstants.START_ELEMENT;

public class QueryObjectsCall {

    public static QueryObjectsCall instance = new QueryObjectsCall();

    /**
     * Construct and execute a queryObjects call to RightNow.
     *
     * The API requires that we specify the table to query (ObjectTemplate) as well as the SQL string (Query).
     */
    public ArrayList<SoapResult> queryObjects(
            SoapTransport client,
            RequestContext context,
            String query,
            int pageSize)
            throws SchemaException {

        try {
            XMLStreamWriter writer = client.beginEnvelope(context, ServiceOperation.QUERYOBJECTS);
            // The query is upper-cased once, and that form is used to find the table. The query
            // itself is sent as given, so quoted literals keep their case.
            String queryToUpper = query.toUpperCase();

            writer.writeStartElement("Query");
            writer.writeCharacters(query);
            writer.writeEndElement();

            // extract the table name from the query string
            // the table namespace and type are used to build the ObjectTemplates element
            String namespace = null;
            String typeName = null;
            String upperCaseQuery = queryToUpper;
            String tableName;

            // LIMIT and ORDER BY clauses are cut off first so they cannot end up in the table
            // name. Both are matched only as space-padded words.
            int p = upperCaseQuery.indexOf(" LIMIT ");
            if (p != -1) {
                upperCaseQuery = upperCaseQuery.substring(0, p);
            }
            p = upperCaseQuery.indexOf(" ORDER BY ");
            if (p != -1) {
                upperCaseQuery = upperCaseQuery.substring(0, p);
            }

            p = upperCaseQuery.indexOf(" FROM ");
            int q = upperCaseQuery.indexOf(" WHERE ");

            // The table name is the text after " FROM " up to " WHERE ", or to the end when there
            // is no WHERE. For example, "select * from co.Account where x = 1 limit 5" becomes
            // "SELECT * FROM CO.ACCOUNT WHERE X = 1" after the cut, and the table name is
            // "CO.ACCOUNT".
            if (q == -1) {
                tableName = upperCaseQuery.substring(p + 6);
            } else {
                tableName = upperCaseQuery.substring(p + 6, q);
            }

            // A dotted name splits at the first dot into a lower-cased namespace and an upper-case
            // type name, so CO.ACCOUNT gives namespace "co" and type "ACCOUNT". Without a dot, the
            // default objects namespace is used and the whole name is the type.
            p = tableName.indexOf('.');
            if (p == -1) {
                namespace = "urn:objects.ws.rightnow.com/v1_4";
                typeName = tableName;
            } else {
                namespace = tableName.substring(0, p).toLowerCase();
                typeName = tableName.substring(p + 1);
            }

            writer.writeStartElement("ObjectTemplates");
            writer.writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            writer.writeAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance", "type", "ns2:GenericObject");

            writer.writeStartElement("ns2", "ObjectType", "urn:generic.ws.rightnow.com/v1_4");
            writer.writeStartElement("ns2", "Namespace", "urn:generic.ws.rightnow.com/v1_4");
            writer.writeCharacters(namespace);
            writer.writeEndElement();

            writer.writeStartElement("ns2", "TypeName", "urn:generic.ws.rightnow.com/v1_4");
            writer.writeCharacters(typeName);
            writer.writeEndElement();
            writer.writeEndElement();
            writer.writeEndElement();

            writer.writeStartElement("PageSize");
            writer.writeCharacters(String.valueOf(pageSize));
            writer.writeEndElement();

            client.invoke(context);

            XMLStreamReader reader = client.getXmlReader();

            reader.next();
            // Exactly one Result is parsed, and the next event after it must be the
            // QueryObjectsResponse end tag, so the returned list always holds a single element.
            reader.require(START_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "Result");
            ArrayList<SoapResult> results = new ArrayList<>();

            SoapResult result = new SoapResult();
            result.parseElement(reader, context);
            results.add(result);
            reader.next();
            reader.require(END_ELEMENT, "urn:messages.ws.rightnow.com/v1_4", "QueryObjectsResponse");
            return results;
        } catch (XMLStreamException ex) {
            throw ErrorFactory.create(40, ex);
        }
    }
}

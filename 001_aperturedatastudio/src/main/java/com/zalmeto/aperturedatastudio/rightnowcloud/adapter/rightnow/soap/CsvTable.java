/*
 * Fills a table of one header line and data rows from a SOAP response, which comes in one of two
 * shapes. A FileData element carries base64 text that is decoded and split into lines by parseCsv.
 * Any other element is read as Name, Columns and a Rows list of Row children. Both paths add to
 * the same rows list, and parseCsv also sets columns from the first non-empty line.
 */
package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.Base64BinaryType;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.util.ArrayList;

public class CsvTable extends SoapElement
{
    String name;
    String columns;
    ArrayList<String> rows = new ArrayList<String>();

    public ArrayList<String> getRows()
    {
        return rows;
    }

    public String getName()
    {
        return name;
    }

    public String getColumns()
    {
        return columns;
    }

    @Override
    final void parseElement(XMLStreamReader input, RequestContext context) throws XMLStreamException, SchemaException
    {
        if (input.getLocalName().equals("FileData")) {
            char[] data = this.readString(input, context).toCharArray();

            int rc = data.length;
            this.parseCsv(Base64BinaryType.decodeBase64(data, rc));
        }
        else {
            // Each child must follow directly with no event in between: next() from the current
            // position must land on the Name start tag, and the same holds for Columns and Rows.
            input.next();
            input.require(XMLStreamReader.START_ELEMENT, SoapElement.messagesNs, "Name");
            this.name = this.readString(input, context);

            input.next();
            input.require(XMLStreamReader.START_ELEMENT, SoapElement.messagesNs, "Columns");
            this.columns = this.readString(input, context);

            input.next();
            input.require(XMLStreamReader.START_ELEMENT, SoapElement.messagesNs, "Rows");

            // Only start tags matter inside Rows, and text such as whitespace is passed over.
            // readString stops on each Row end tag, so the loop ends at the Rows end tag.
            for (int event = input.next(); event != XMLStreamReader.END_ELEMENT; event = input.next()) {

                switch (event) {
                case XMLStreamReader.START_ELEMENT:
                    input.require(XMLStreamReader.START_ELEMENT, SoapElement.messagesNs, "Row");
                    String row = this.readString(input, context);
                    this.rows.add(row);
                    break;
                }
            }

            input.require(XMLStreamReader.END_ELEMENT, SoapElement.messagesNs, "Rows");

            // move on to the end of the enclosing CSVTable element
            input.next();

            input.require(XMLStreamReader.END_ELEMENT, SoapElement.messagesNs, "CSVTable");
        }
    }

    private static final byte CR = 13;
    private static final byte LF = 10;
    private static final byte QUOTE = 34;

    final void parseCsv(byte[] data) throws SchemaException
    {
        int rc = data.length;
        int lorp = 0;
        int seek = 0;
        // Empty input skips the loop entirely and leaves columns and rows untouched.
        boolean fail = lorp >= rc;
        boolean first = true;
        boolean term = false;

        try {
            for (boolean inquote = false; !fail; fail = lorp >= rc) {

                int maybe = 0;
                byte b = data[lorp];
                // true when b is the last byte, so there is nothing to look ahead at
                boolean end = (lorp + 1 == rc);
                if (inquote) {

                    if (b == QUOTE) {

                        // A quote followed by another quote is an escaped quote: both bytes are
                        // stepped over and stay in the line text. Otherwise the quote closes the
                        // field.
                        if (end || data[lorp + 1] != QUOTE) {
                            inquote = false;
                        }
                        else {
                            lorp++;
                        }
                    }
                }
                else if (b == QUOTE) {
                    inquote = true;
                }
                else if (b == LF) {
                    maybe = 1;
                }
                else if (b == CR) {
                    // Outside quotes only LF or CR LF ends a line, and a lone CR is kept as
                    // content. Example, bytes a , b CR LF c: at index 3 maybe becomes 2, and lorp
                    // ends the step at 5.
                    if (!end && data[lorp + 1] == LF) {
                        maybe = 2;
                        lorp++;
                    }
                }

                lorp++;

                // A line is emitted at a line break or when the data runs out, so a final line
                // with no break is still kept.
                if (maybe > 0 || lorp >= rc) {

                    // Subtracting maybe drops the break bytes. In the example, l = 5 - 0 - 2 = 3
                    // gives a,b, and at the end l = 6 - 5 - 0 = 1 gives c.
                    int l = lorp - seek - maybe;

                    // Blank lines are dropped, so they never take the header slot.
                    if (l > 0) {
                        String s = new String(data, seek, l, "UTF-8");
                        if (first) {
                            this.columns = s;
                            first = false;
                        }
                        else {
                            this.rows.add(s);
                        }

                    }

                    seek = lorp;
                }
            }
        } catch (Exception e) {
            // Any exception raised while splitting or converting bytes becomes this one parsing
            // error with SQL state HY000.
            throw ErrorFactory.createWithSqlState("Parsing error.", "HY000", 0x272b);
        }
    }
}

package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.RowLimiter;
import com.zalmeto.aperturedatastudio.rightnowcloud.adapter.rightnow.RightNowConnectionSettings;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib.ObjectType;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Logger;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

class AnalyticsReportTest {

    static final String HEAD = "<RNObjects xmlns='urn:messages.ws.rightnow.com/v1_4' xmlns:b='urn:base.ws.rightnow.com/v1_4'"
            + " xmlns:o='urn:objects.ws.rightnow.com/v1_4' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>"
            + "<b:ID id='176'/><b:LookupName>Open incidents</b:LookupName>"
            + "<b:CreatedTime>2020-01-02T03:04:05Z</b:CreatedTime><b:UpdatedTime>2020-01-02T03:04:05Z</b:UpdatedTime>";

    /** The request context a web service call reads with; only the read buffers are used here. */
    static final RequestContext CONTEXT = new RequestContext() {
        final StringBuilder builder = new StringBuilder();
        public StringBuilder getBuilder() { return builder; }
        public char[] readChars(int length) { return new char[length]; }
        public Logger getLogger() { return Logger.getLogger("test"); }
        public ObjectType getObjectType() { return null; }
        public int getBufferSize() { return 3000; }
        public RightNowConnectionSettings getObjectParser() { return null; }
        public byte[] readBytes(int length) { return new byte[length]; }
        public RowLimiter getAdapter() { return null; }
        public void reset() { builder.setLength(0); }
    };

    static AnalyticsReport parse(String body) throws Exception {
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(HEAD + body + "</RNObjects>"));
        reader.nextTag();
        AnalyticsReport report = new AnalyticsReport();
        report.parseElement(reader, CONTEXT);
        return report;
    }

    @Test
    void namedIdsGivenByIdGetTheirNames() throws Exception {
        AnalyticsReport report = parse(
                "<o:Columns><o:DataType><b:ID id='3'/></o:DataType><o:Heading>Count</o:Heading></o:Columns>"
                + "<o:Filters xsi:type='o:AnalyticsReportFilter'><o:Name>Status</o:Name>"
                + "<o:Operator><b:ID id='2'/></o:Operator><o:Values xsi:nil='true'/>"
                + "<o:DataType><b:ID id='3'/><b:Name>Integer</b:Name></o:DataType></o:Filters>");
        assertEquals(176L, report.getId());
        assertEquals("INTEGER", report.getColumns().get(0).getDataType().getName());
        ReportFilter filter = report.getFilters().get(0);
        assertEquals("<>", filter.getOperator().getName());
        assertEquals(2L, filter.getOperator().getId());
        assertEquals("Integer", filter.getDataType().getName());
        assertNull(filter.getValues().get(0));
    }

    @Test
    void otherFilterTypesAreRefused() {
        SchemaException e = assertThrows(SchemaException.class,
                () -> parse("<o:Filters xsi:type='o:OtherFilter'><o:Name>x</o:Name></o:Filters>"));
        assertEquals("General error: Unsupported Filter Type: o:OtherFilter", e.getMessage());
    }

    @Test
    void otherChildrenOfTheReportAreSkipped() throws Exception {
        AnalyticsReport report = parse("<o:Description>All open ones</o:Description>"
                + "<o:Columns><o:DataType><b:ID id='3'/></o:DataType><o:Heading>Count</o:Heading></o:Columns>");
        assertEquals(1, report.getColumns().size());
    }

    @Test
    void csvWithoutALastLineBreakKeepsItsLastRow() throws Exception {
        CsvTable table = new CsvTable();
        table.parseCsv("ID,Subject\n1,Alice\n2,Bob".getBytes("UTF-8"));
        assertEquals("ID,Subject", table.getColumns());
        assertEquals(java.util.List.of("1,Alice", "2,Bob"), table.getRows());
    }

    @Test
    void filtersAreWrittenWithTheOperatorCodeAsId() throws Exception {
        AnalyticsReport report = new AnalyticsReport();
        report.setId(176L);
        ReportFilter filter = new ReportFilter();
        filter.setName("Status");
        NamedId operator = new NamedId();
        operator.setId(ReportFilter.operatorCodes.get("<>"));
        filter.setOperator(operator);
        filter.getValues().add("Open");
        NamedId type = new NamedId();
        type.setName("STRING");
        filter.setDataType(type);
        report.getFilters().add(filter);

        StringWriter out = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        report.writeElement(writer, CONTEXT);
        writer.flush();
        String xml = out.toString();
        assertTrue(xml.contains("<ns3:ID id=\"176\">"), xml);
        assertTrue(xml.contains("<ns6:Operator><ns3:ID id=\"2\"></ns3:ID></ns6:Operator>"), xml);
    }
}

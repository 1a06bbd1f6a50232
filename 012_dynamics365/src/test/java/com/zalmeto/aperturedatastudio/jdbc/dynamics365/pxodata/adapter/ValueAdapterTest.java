package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import org.junit.jupiter.api.Test;

import com.zalmeto.aperturedatastudio.jdbc.dynamics365.adapter.Dynamics365Session;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.BinaryValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.TypeDefaults;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.SqlTable;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.ODataQueryAdapter;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter.ODataStreamedReader;

/** The value adapters: filter literals for OData v2 and v4, conversions and JSON reading. */
class ValueAdapterTest
{
    private final ODataTypeMapper types = new ODataTypeMapper(TypeDefaults.defaults());
    private final ODataSession session;

    ValueAdapterTest() throws Exception
    {
        Properties defaults = new Properties();
        defaults.load(getClass().getResourceAsStream("/com/zalmeto/aperturedatastudio/jdbc/dynamics365/dynamics365.properties"));
        defaults.setProperty("ClientTimeZone", "UTC");
        ConnectionOptions options = new ConnectionOptions(defaults, null);
        session = new Dynamics365Session(new ConnectionContext(types, new PxODataRequestPool()), null, options, options, new MetaDatabase());
    }

    private PxoDataProperty property(TypeDescriptor type, boolean odata2)
    {
        ODataMetadataSet set = new ODataMetadataSet("Items", "http://localhost/svc", odata2);
        PxoDataProperty property = new PxoDataProperty(session, type);
        property.setName("p");
        set.addField(property);
        return property;
    }

    private String literal(TypeDescriptor type, boolean odata2, Object value)
    {
        StringBuilder text = new StringBuilder();
        PxoDataProperty property = property(type, odata2);
        property.appendValue(text, property.getConverter().convert(value, (Object) property, (Object) session), session);
        return text.toString();
    }

    @Test
    void literalsFollowTheODataVersion()
    {
        assertEquals("1.5m", literal(types.decimalType, true, "1.5"));
        assertEquals("1.5", literal(types.decimalType, false, "1.5"));
        assertEquals("5L", literal(types.int64Type, true, 5));
        assertEquals("guid'0f8fad5b-d9cb-469f-a165-70867728950e'", literal(types.guidType, true, "0f8fad5b-d9cb-469f-a165-70867728950e"));
        assertEquals("'Alpha'", literal(types.stringType, false, "Alpha"));
        assertEquals("binary'0A0B'", literal(types.binaryType, false, new byte[] {10, 11}));
        StringBuilder nullLiteral = new StringBuilder();
        property(types.stringType, false).appendValue(nullLiteral, null, session);
        assertEquals("null", nullLiteral.toString());
    }

    @Test
    void dateTimeLiteralsAndConversions()
    {
        PxoDataProperty offset = property(types.dateTimeOffsetType, false);
        DateTimeValue value = (DateTimeValue) offset.getConverter().convert("2024-03-01T10:15:30Z", (Object) offset, (Object) session);
        assertEquals(1709288130L, value.getEpochSeconds());
        assertEquals("2024-03-01T10:15:30Z", literal(types.dateTimeOffsetType, false, "2024-03-01T10:15:30Z"));
        PxoDataProperty date = property(types.dateType, false);
        assertEquals("2024-03-01", date.getConverter().toLiteral(
            date.getConverter().convert("2024-03-01", (Object) date, (Object) session), date, session));
        PxoDataProperty v2 = property(types.dateTimeType, true);
        assertEquals("datetime'2024-03-01T10:15:30'", v2.getConverter().toLiteral(value, v2, session));
    }

    @Test
    void aTimeBeforeTheEpochKeepsItsSecond()
    {
        PxoDataProperty offset = property(types.dateTimeOffsetType, false);
        DateTimeValue value = (DateTimeValue) offset.getConverter().convert("1969-12-31T23:59:59.5Z", (Object) offset, (Object) session);
        assertEquals(-1L, value.getEpochSeconds());
    }

    @Test
    void conversionsRejectValuesOfTheWrongKind()
    {
        PxoDataProperty flag = property(types.booleanType, false);
        ProcessingException e = assertThrows(ProcessingException.class,
            () -> flag.getConverter().convert("true", (Object) flag, (Object) session));
        assertEquals(-201, e.getErrorCode());
        PxoDataProperty binary = property(types.binaryType, false);
        assertEquals(new BinaryValue(new byte[] {1, 2}), binary.getConverter().convert("AQI=", (Object) binary, (Object) session));
    }

    @Test
    void jsonValuesAreReadByType() throws Exception
    {
        assertEquals(new BigDecimal("1.50"), parse(types.decimalType, "\"1.50\""));
        assertEquals(Boolean.TRUE, parse(types.booleanType, "true"));
        assertEquals(null, parse(types.int64Type, "null"));
        ProcessingException e = assertThrows(ProcessingException.class, () -> parse(types.booleanType, "1"));
        assertTrue(e.getMessage().contains("201"), e.getMessage());
        DateTimeValue v2 = (DateTimeValue) parse(types.dateTimeType, "\"/Date(1709288130000)/\"");
        assertEquals(1709288130L, v2.getEpochSeconds());
    }

    @Test
    void aV2BodyWithoutRowsReadsNoRow()
    {
        ODataMetadataSet set = new ODataMetadataSet("Orders", "http://localhost/svc", true);
        ODataStreamedReader reader = new ODataStreamedReader(new SelectQuery(new SqlTable("Orders", set), List.of()), new ODataQueryAdapter(session), null);
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> reader.openStream(new ByteArrayInputStream("{\"error\":{}}".getBytes())));
        assertFalse(reader.nextRow());
    }

    private Object parse(TypeDescriptor type, String json) throws Exception
    {
        PxoDataProperty property = property(type, true);
        try (JsonParser parser = new JsonFactory().createParser("[" + json + "]"))
        {
            parser.nextToken();
            return property.getConverter().parseValue(parser, property, session);
        }
    }
}

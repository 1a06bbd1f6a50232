package com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata.adapter;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.io.ConnectSpec;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.metadata.MetaSource;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api.type.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.sql.types.SqlTime;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.s4hana.pxodata2.adapter.OData2LiteralValue;
import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmProperty;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

/** Edm.Time conversions, with the OData2 property read from the test EDMX by Olingo's parser. */
class TimeTypeConverterTest {
    static ODataSession session;
    static ODataProperty odata2Prop;
    static final TypeConverter<TimeValue> converter = TimeTypeConverter.INSTANCE;

    @BeforeAll
    static void loadProperty() throws Exception {
        PropertySet props = new PropertySet(new Properties());
        session = new ODataSession(new ODataDriver("S4HANA") { }, new ConnectSpec("http://localhost/svc"), props, props,
                                   new MetaSource("test"));
        Edm edm;
        try (InputStream in = TimeTypeConverterTest.class.getResourceAsStream("/metadata.edmx")) {
            edm = EntityProvider.readMetadata(in, false);
        }
        EdmProperty opensAt = (EdmProperty) edm.getDefaultEntityContainer().getEntitySet("Partners")
                                               .getEntityType().getProperty("OpensAt");
        odata2Prop = new ODataProperty(null, ODataInternalType.forEdmName("Time"));
        odata2Prop.initializeOData2(session, opensAt, false);
    }

    private static TimeValue parseJson(String json) throws Exception {
        try (JsonParser parser = new JsonFactory().createParser(json)) {
            return converter.parseJson(parser, odata2Prop, session);
        }
    }

    @Test
    void javaValuesBecomeNormalizedSqlTimes() {
        SqlTime fromText = (SqlTime) converter.fromJavaValue("13:45:30.25", odata2Prop, session);
        assertEquals(49530, fromText.getSeconds());
        assertEquals(250_000_000, fromText.getNanos());
        assertTrue(fromText.isNormalized());

        Calendar calendar = new GregorianCalendar(2020, Calendar.MARCH, 5, 13, 45, 30);
        calendar.set(Calendar.MILLISECOND, 250);
        SqlTime fromCalendar = (SqlTime) converter.fromJavaValue(calendar, odata2Prop, session);
        assertEquals(49530, fromCalendar.getSeconds());
        assertEquals(250_000_000, fromCalendar.getNanos());
        assertTrue(fromCalendar.isNormalized());

        RuntimeException e = assertThrows(RuntimeException.class, () -> converter.fromJavaValue(42, odata2Prop, session));
        assertEquals(9502, ((SqlException) e).getVendorCode());
    }

    @Test
    void literalsFollowTheODataVersion() {
        TimeValue value = new SqlTime(49530, 0);
        assertEquals("time'PT13H45M30S'", converter.formatLiteral(value, odata2Prop, session));
        assertEquals("time'PT13H45M30S'", ((OData2LiteralValue) converter.toInternalWrapper(value, odata2Prop, session)).getLiteral());

        ODataProperty otherVersion = new ODataProperty(null, ODataInternalType.forEdmName("TimeOfDay"));
        assertEquals("13:45:30", converter.formatLiteral(value, otherVersion, session));
        assertSame(value, converter.toInternalWrapper(value, otherVersion, session));
        assertEquals("13:45:30", converter.toJsonString(value, odata2Prop, session));
    }

    @Test
    void jsonTimesParseNullsPassAndOtherTokensFail() throws Exception {
        TimeValue parsed = parseJson("\"PT13H45M30.250S\"");
        assertEquals(49530, parsed.getSeconds());
        assertEquals(250_000_000, parsed.getNanos());
        assertNull(parseJson("null"));

        RuntimeException malformed = assertThrows(RuntimeException.class, () -> parseJson("\"13:45\""));
        assertEquals(9501, ((SqlException) malformed).getVendorCode());
        RuntimeException number = assertThrows(RuntimeException.class, () -> parseJson("12"));
        assertEquals(9502, ((SqlException) number).getVendorCode());
    }
}

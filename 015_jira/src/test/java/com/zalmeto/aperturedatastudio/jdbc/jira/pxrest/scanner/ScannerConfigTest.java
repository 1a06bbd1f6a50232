package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.jira.adapter.JiraFactory;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io.ConnectionInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.DatabaseInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.ColumnSpecParser;
import com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter.JsonDataType;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The sampling options and the JSON driver's types that schema loading uses. */
class ScannerConfigTest
{
    private static Request session(Map<String, String> options)
    {
        PropertySet props = new PropertySet(options);
        return new JiraFactory().createSession(new ConnectionInfo(), props, props, new DatabaseInfo());
    }

    private static Map<String, String> sampling()
    {
        Map<String, String> o = new HashMap<>();
        o.put("SchemaFormat", "1");
        o.put("UseTZTypes", "true");
        o.put("Threshold", "0.5");
        o.put("MinVarcharSize", "10");
        o.put("MaxVarcharSize", "4000");
        o.put("DefaultVarcharSize", "1,000 chars");
        o.put("MinBinarySize", "16");
        o.put("MaxBinarySize", "8000");
        o.put("DefaultBinarySize", "2000");
        o.put("DetectBinary", "false");
        return o;
    }

    @Test
    void optionsAreReadOnce()
    {
        ScannerConfig c = new ScannerConfig(session(sampling()));
        assertSame(JsonDataType.INSTANCE, c.typeFactory);
        assertTrue(c.useTzTypes);
        assertEquals(1000.0, c.defaultVarcharSize);
        assertEquals(4000, c.maxVarcharSize);
        assertEquals(Integer.MAX_VALUE, c.getArrayNormalizationThreshold());

        Map<String, String> o = sampling();
        o.put("ArrayNormalizationThreshold", "5");
        assertEquals(5, new ScannerConfig(session(o)).getArrayNormalizationThreshold());
    }

    @Test
    void jsonTypeOption()
    {
        JsonDataType types = JsonDataType.INSTANCE;
        assertTrue(types.getJsonType(null).isJson());
        assertEquals(JsonDataType.JSON_TYPE_NAME, types.getJsonType(session(Map.of())).getName());
        assertEquals(DataType.LongVarChar, types.getJsonType(session(Map.of("JSONType", "1"))).getDataType());
        assertEquals(DataType.VarChar, types.getJsonType(session(Map.of("JSONType", "2"))).getDataType());
        assertEquals(DataType.Timestamp, JsonDataType.typeForName("TimestampWithTimeZone"));
    }

    @Test
    void scaleBoundsOfTheJsonTypes()
    {
        JsonDataType types = JsonDataType.INSTANCE;
        assertEquals(24, types.getType("Float").getPrecision());
        assertEquals(null, types.getType("Double").getMinimumScale());
        assertEquals(9, types.getType("Time").getMaximumScale());
        assertEquals(0, types.getType("Timestamp").getMinimumScale());
        assertEquals(8, types.getType("Decimal").getDefaultScale());
    }

    @Test
    void aSpaceAfterTheParenthesisKeepsTheLength()
    {
        assertEquals(12, ColumnSpecParser.parseSpec("VarChar( 12)", "key", null).length);
    }

    @Test
    void anEscapedNameWithACommaParsesBack()
    {
        assertEquals("cust,name", new TypeSpec(TypeSpec.escape("cust,name")).getName());
    }
}

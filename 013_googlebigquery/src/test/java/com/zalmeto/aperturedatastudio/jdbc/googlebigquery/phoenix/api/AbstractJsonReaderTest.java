package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.data.DataList;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.data.DataObject;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.io.ReaderInput;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.type.DataType;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AbstractJsonReaderTest {

    private static AbstractJsonReader reader(String json) {
        AbstractJsonReader r = new AbstractJsonReader(null, null, null) {
        };
        r.setReaderInitialState(new ReaderInput(new BufferedReader(new StringReader(json))));
        return r;
    }

    @Test
    void readsNestedDocument() {
        DataObject o = (DataObject) reader("{\"a\": 1, \"b\": [true, null, \"x\\\"y\\u0041\"], \"c\": 2147483648, \"d\": -1.5e2, \"e\": {}}")
                .readDataElement("");
        assertEquals(1, o.get("a").getValue());
        assertEquals(DataType.Long, o.get("c").getType());
        // Numbers that are not integers are kept as their text.
        assertEquals("-1.5e2", o.get("d").getValue());
        DataList b = (DataList) o.get("b");
        assertEquals(Boolean.TRUE, b.get(0).getValue());
        assertNull(b.get(1));
        assertEquals("x\"yA", b.get(2).getValue());
        assertTrue(((DataObject) o.get("e")).get("x") == null);
    }

    @Test
    void syntaxErrorsReportPosition() {
        DriverException e = assertThrows(DriverException.class, () -> reader("{\"a\":\n tru}").readDataElement(""));
        assertEquals(9949, e.getCode());
        assertTrue(e.getMessage().contains("line 1"), e.getMessage());
        assertEquals(9952, assertThrows(DriverException.class, () -> reader("[1, 2").readDataElement("")).getCode());
        assertEquals(9950, assertThrows(DriverException.class, () -> reader("[+1]").readDataElement("")).getCode());
        assertEquals(9951, assertThrows(DriverException.class, () -> reader("\"\\u00g0\"").readDataElement("")).getCode());
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.NamedElement;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Row keys written for an error report: head, then each item after ';'. */
class ValueGroupTest
{
    private static ColumnValue value(String column, Object v)
    {
        NamedElement descriptor = new NamedElement()
        {
            { name = column; }
            public void readJson(JsonNode node) { }
            public void appendJson(ObjectNode parent) { }
        };
        return new ColumnValue(new ColumnMetadata()
        {
            public NamedElement getDescriptor() { return descriptor; }
            public int getTypeCode() { return java.sql.Types.VARCHAR; }
        }, v);
    }

    @Test
    void headThenItemsSeparatedBySemicolons()
    {
        StringBuilder sb = new StringBuilder();
        new ValueGroup(value("key", "PROJ-1"), new ColumnValue[] {value("id", 10001), value("summary", null)}).appendTo(sb);
        assertEquals("key=PROJ-1;id=10001;summary=null", sb.toString());

        StringBuilder noHead = new StringBuilder();
        new ValueGroup(new ColumnValue[] {value("id", 7)}).appendTo(noHead);
        assertEquals(";id=7", noHead.toString());
    }
}

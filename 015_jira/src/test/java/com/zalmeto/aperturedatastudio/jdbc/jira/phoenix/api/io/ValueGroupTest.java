package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Column;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldPath;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Row keys written for an error report: head, then each item after ';'. */
class ValueGroupTest
{
    private static ColumnValue value(String column, Object v)
    {
        return new ColumnValue(new Column(column, new FieldPath(column)), v);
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

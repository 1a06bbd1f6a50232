package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import org.junit.jupiter.api.Test;

import java.util.LinkedList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Request parameters: a single value keeps its second set, a list collects every value. */
class ValueAccumulatorTest
{
    @Test
    void singleValueStopsAfterTheSecondSetWhileAListCollects()
    {
        ValueAccumulator single = new ValueAccumulator((String) null, DataType.VarChar);
        assertTrue(single.isEmpty());
        single.set("PROJ");
        single.set("OTHER");
        single.set("IGNORED");
        assertEquals("OTHER", single.getValue());
        assertTrue(single.isEmpty(), "state 0 counts as empty");

        ValueAccumulator list = new ValueAccumulator(new LinkedList<>(), DataType.VarChar);
        assertTrue(list.isEmpty());
        list.set("a");
        list.set("b");
        list.set("c");
        assertFalse(list.isEmpty());
        assertEquals(3, list.list.size());
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.PagingMode;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Paging settings read from the configuration (Jira search pages by startAt/maxResults). */
class RestPagingTest
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void tableSettingsOverrideAndInheritTheDefaults() throws Exception
    {
        RestPaging defaults = new RestPaging(null, MAPPER.readTree(
                "{\"#maximumpagesize\":\"100\",\"#rowoffsetparameter\":\"startAt\",\"#pagesizeparameter\":\"maxResults\",\"#totalrowselement\":\"total\"}"));
        RestPaging search = new RestPaging(defaults, MAPPER.readTree("{\"#maximumpagesize\":\"50\",\"#fieldlistparameter\":\"fields\"}"));
        assertEquals(PagingMode.ROW_OFFSET, search.getPagingMode());

        ObjectNode all = MAPPER.createObjectNode();
        defaults.writeJson(all, null);
        assertEquals("startAt", all.path("#rowOffsetParameter").asText());
        assertEquals(100, all.path("#maximumPageSize").asInt());

        // only what differs from the defaults is written for the table
        ObjectNode diff = MAPPER.createObjectNode();
        search.writeJson(diff, defaults);
        assertEquals(50, diff.path("#maximumPageSize").asInt());
        assertEquals("fields", diff.path("#fieldListParameter").asText());
        assertFalse(diff.has("#rowOffsetParameter"));
    }

    @Test
    void nonNumericMaximumNamesThePageSizeElementAndUnpagedWritesNothing() throws Exception
    {
        RestPaging paging = new RestPaging(null, MAPPER.readTree("{\"#maximumpagesize\":\"maxResults\"}"));
        assertEquals(PagingMode.NONE, paging.getPagingMode());
        ObjectNode out = MAPPER.createObjectNode();
        paging.writeJson(out, null);
        assertEquals(0, out.size());
        RestPaging paged = new RestPaging(paging, MAPPER.readTree("{\"#nextpageelement\":\"next\"}"));
        out = MAPPER.createObjectNode();
        paged.writeJson(out, null);
        assertEquals("maxResults", out.path("#pageSizeElement").asText());
    }
}

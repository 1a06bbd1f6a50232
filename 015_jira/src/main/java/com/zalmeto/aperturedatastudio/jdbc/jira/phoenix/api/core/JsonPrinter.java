package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core;

import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;

import java.io.IOException;
import java.io.OutputStream;

/** Writes JSON documents indented, one member per line. */
public final class JsonPrinter
{
    private JsonPrinter()
    {
    }

    /** Writes node to out indented by indent spaces per level; a negative indent uses the default of 2. */
    public static void print(OutputStream out, JsonNode node, int indent)
    {
        int n = indent < 0 ? 2 : indent;
        DefaultPrettyPrinter printer = new DefaultPrettyPrinter()
                .withObjectIndenter(new DefaultIndenter(" ".repeat(n), DefaultIndenter.SYS_LF));
        try
        {
            StringUtils.MAPPER.writer(printer).writeValue(out, node);
        }
        catch (IOException e)
        {
            throw ApiException.create(e, "JSON printing");
        }
    }
}

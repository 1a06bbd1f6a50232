package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A response body held in memory, read as a stream or as a JSON tree by its content type;
 * toString gives it as UTF-8 text.
 */
public class ResponseContent extends ByteArrayInputStream
{
    private final byte[] body;
    private final ResponseContentType type;

    public ResponseContent(byte[] body)
    {
        this(body, ResponseContentType.STREAM_JSON);
    }

    public ResponseContent(byte[] body, ResponseContentType type)
    {
        super(body);
        this.body = body;
        this.type = type;
    }

    public ResponseContent(String text)
    {
        this(text.getBytes(StandardCharsets.UTF_8));
    }

    public InputStream getStream()
    {
        return this;
    }

    /**
     * The body as a JSON tree: CSV gives an array of one object a line, its fields named by the
     * header line; XML the object of its root element's children; CSV and XML values are text.
     */
    public JsonNode readTree() throws IOException
    {
        switch (type)
        {
        case CSV:
            return CoreUtils.OBJECT_MAPPER.createArrayNode().addAll(new CsvMapper().readerFor(JsonNode.class).with(CsvSchema.emptySchema().withHeader()).<JsonNode>readValues(body).readAll());
        case XML:
            return new XmlMapper().readTree(body);
        default:
            return CoreUtils.OBJECT_MAPPER.readTree(body);
        }
    }

    @Override
    public String toString()
    {
        return new String(body, StandardCharsets.UTF_8);
    }
}

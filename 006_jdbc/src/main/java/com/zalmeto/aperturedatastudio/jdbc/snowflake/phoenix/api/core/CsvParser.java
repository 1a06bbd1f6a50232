package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a CSV body (comma separated, fields optionally in double quotes with "" for a quote,
 * CRLF or LF line ends) into JSON: an array with one object per data row, keyed by the names in
 * the first row. A row shorter than the header leaves the missing fields out; extra fields are
 * named "columnN".
 */
public class CsvParser {

    public JsonNode parse(InputStream in, Charset charset) throws IOException {
        ArrayNode rows = StringUtils.objectMapper.createArrayNode();
        if (in == null) {
            return rows;
        }
        Reader reader = new BufferedReader(new InputStreamReader(in, charset == null ? StandardCharsets.UTF_8 : charset));
        reader.mark(1);
        if (reader.read() != '\uFEFF') {
            reader.reset();
        }
        List<String> header = readRecord(reader);
        if (header == null) {
            return rows;
        }
        if (!header.isEmpty() && header.get(0).startsWith("\uFEFF")) {
            header.set(0, header.get(0).substring(1));
        }
        List<String> record;
        while ((record = readRecord(reader)) != null) {
            if (record.size() == 1 && record.get(0).isEmpty()) {
                continue; // blank line
            }
            ObjectNode row = rows.addObject();
            for (int i = 0; i < record.size(); i++) {
                String name = i < header.size() ? header.get(i) : "column" + (i + 1);
                row.put(name, record.get(i));
            }
        }
        return rows;
    }

    /** One record, or null at the end of the input. */
    private static List<String> readRecord(Reader reader) throws IOException {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        int c;
        while ((c = reader.read()) != -1) {
            any = true;
            if (quoted) {
                if (c == '"') {
                    int next = reader.read();
                    if (next == '"') {
                        field.append('"');
                    } else {
                        quoted = false;
                        if (next == -1) {
                            break;
                        }
                        c = next;
                        if (c == ',') {
                            fields.add(field.toString());
                            field.setLength(0);
                        } else if (c == '\n') {
                            fields.add(field.toString());
                            return fields;
                        } else if (c != '\r') {
                            field.append((char) c);
                        }
                    }
                } else {
                    field.append((char) c);
                }
            } else if (c == '"' && field.length() == 0) {
                quoted = true;
            } else if (c == ',') {
                fields.add(field.toString());
                field.setLength(0);
            } else if (c == '\n') {
                fields.add(field.toString());
                return fields;
            } else if (c != '\r') {
                field.append((char) c);
            }
        }
        if (!any) {
            return null;
        }
        fields.add(field.toString());
        return fields;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;

import java.io.IOException;

/**
 * JSON text helpers: a JSON tree as UTF-8 bytes, and a string appended as a quoted JSON string.
 */
public final class JsonSerializer {

    private JsonSerializer() {
    }

    public static byte[] toBytes(JsonNode node) throws IOException {
        return StringUtils.objectMapper.writeValueAsBytes(node);
    }

    /** Appends the text in double quotes with JSON escapes; null appends null. */
    public static StringBuilder appendQuoted(StringBuilder b, String text) {
        if (text == null) {
            return b.append("null");
        }
        b.append('"');
        b.append(JsonStringEncoder.getInstance().quoteAsString(text));
        return b.append('"');
    }
}

package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Conversions of response bodies between formats.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /** Reads an XML body and gives it as JSON text (UTF-8), in the tree form XmlParser builds. */
    public static byte[] xmlToJson(InputStream xml) throws IOException {
        return StringUtils.objectMapper.writeValueAsBytes(XmlParser.parseStream(xml));
    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * Conversions of response bodies between formats.
 */
public final class XmlConverter {

    private XmlConverter() {
    }

    /** Reads an XML body and gives it as JSON text (UTF-8), in the tree form HtmlParser builds. */
    public static byte[] readAll(InputStream xml) throws IOException {
        return StringUtils.objectMapper.writeValueAsBytes(HtmlParser.parseDocument(xml));
    }
}

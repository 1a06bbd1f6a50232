package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.entity.ContentType;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Shared defaults: the byte encoding of text, the mapper that makes JSON nodes, and the content types given
 * to inline content that is markup or plain text.
 */
public final class DefaultTimeZones {

    public static final Charset utf8 = StandardCharsets.UTF_8;

    public static final ObjectMapper nodeFactory = new ObjectMapper();

    public static final ContentType MARKUP_TYPE = ContentType.APPLICATION_XML;

    public static final ContentType DEFAULT_TYPE = ContentType.TEXT_PLAIN;

    private DefaultTimeZones() {
    }
}

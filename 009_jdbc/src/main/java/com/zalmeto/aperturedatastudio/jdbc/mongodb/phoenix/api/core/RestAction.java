package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * What to do with the answer to a REST call of one kind and status: the value names a FetchState,
 * optionally followed by ':' and the message to report ("FAIL:Not found"). A rule with a
 * qualifier applies only when the response body contains the qualifier text (ignoring case).
 */
public class RestAction {
    private final String qualifier;
    private final String value;
    private final FetchState fetchState;
    private final String message;

    public RestAction(String qualifier, String value) {
        this.qualifier = qualifier;
        this.value = value;
        int colon = value.indexOf(':');
        this.fetchState = FetchState.valueOf((colon < 0 ? value : value.substring(0, colon)).trim().toUpperCase());
        this.message = colon < 0 ? null : value.substring(colon + 1).trim();
    }

    /** The rule of an Action element: its qualifier and value attributes. */
    public static RestAction read(XMLStreamReader reader) {
        return new RestAction(reader.getAttributeValue(null, "qualifier"), reader.getAttributeValue(null, "value"));
    }

    /** Writes the rule as an Action element; key is status code + 1000 * RequestType ordinal. */
    public void write(XMLStreamWriter writer, Integer key) throws XMLStreamException {
        writer.writeEmptyElement("Action");
        writer.writeAttribute("code", Integer.toString(key % 1000));
        writer.writeAttribute("operation", RequestType.values()[key / 1000].name());
        if (qualifier != null) {
            writer.writeAttribute("qualifier", qualifier);
        }
        writer.writeAttribute("value", value);
    }

    public FetchState getFetchState() {
        return fetchState;
    }

    private static String body(ApiResponse response) {
        if (response == null || response.getBody() == null) {
            return null;
        }
        byte[] bytes = response.getBody().getBytes(-1);
        return bytes == null ? null : StringUtils.toText(bytes);
    }

    /** True without a qualifier, else when the response body contains it. */
    public boolean matches(ApiResponse response) {
        if (qualifier == null) {
            return true;
        }
        String text = body(response);
        return text != null && text.toLowerCase().contains(qualifier.toLowerCase());
    }

    /** The rule's message, else the response body; null without both. */
    public String formatMessage(ApiResponse response) {
        return message != null ? message : body(response);
    }

    @Override
    public String toString() {
        return qualifier == null ? value : qualifier + '=' + value;
    }
}

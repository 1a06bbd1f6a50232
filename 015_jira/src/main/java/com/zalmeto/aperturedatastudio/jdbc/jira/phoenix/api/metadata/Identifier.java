package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Locale;

/**
 * The name of a field as given (text) and as the SQL layer refers to it (internal name: the
 * text in upper case with every character that is not a letter, digit or '_' replaced by '_').
 */
public final class Identifier extends NamedElement
{
    private final String text;

    public Identifier(String text)
    {
        this.text = text == null ? "" : text;
        this.name = this.text;
    }

    /** An identifier is read as its text, which cannot change; the node must hold the same text. */
    @Override
    public void readJson(JsonNode node)
    {
        if (node != null && !text.equals(node.asText()))
            throw new IllegalArgumentException("identifier " + text + " read as " + node.asText());
    }

    /** Adds the identifier as the parent's "name". */
    @Override
    public void appendJson(ObjectNode parent)
    {
        parent.put("name", text);
    }

    public String getText()
    {
        return text;
    }

    public String getInternalName()
    {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        return sb.toString().toUpperCase(Locale.ROOT);
    }

    /** True for the empty name that JsonTable gives the elements and structures it creates itself. */
    public static boolean isArtificialName(String name)
    {
        return name == null || name.isEmpty();
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Identifier && ((Identifier) o).text.equals(text);
    }

    @Override
    public int hashCode()
    {
        return text.hashCode();
    }

    @Override
    public String toString()
    {
        return text;
    }
}

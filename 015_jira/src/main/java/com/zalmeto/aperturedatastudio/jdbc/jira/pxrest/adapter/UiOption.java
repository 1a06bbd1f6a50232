/*
 * Holds one named UI option's display settings (choices, default, placeholder, label and the
 * visible and required flags) and moves them between JSON, XML and this object. Both writers emit
 * only non-empty strings and flags that are true. The name comes from the constructor: appendJson
 * uses it as the key of the settings object and writeXml as an attribute, but neither reader reads
 * it.
 */
package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.CoreUtils;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.NamedElement;
import com.zalmeto.aperturedatastudio.jdbc.jira.util.ConversionUtils;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A named UI option with its display settings, read from and written to
 * JSON and XML.
 */
public class UiOption extends NamedElement {

    public UiOption(final String name) {

        // name is the field inherited from NamedElement; the readers never change it.
        this.name = name;
    }

    //----------------------------------------------------------------------------

    /**
     * Initializes from json.
     */
    public void readJson(JsonNode parserElement) {

        final Boolean visible = JsonHelper.getBoolean(parserElement, VISIBLE);
        // A flag JsonHelper reports as absent (null) is stored as false.
        this.visible = visible != null && visible;
        final Boolean required = JsonHelper.getBoolean(parserElement, REQUIRED);
        this.required = required != null && required;
        this.choices = JsonHelper.getString(parserElement, CHOICES);
        this.defaultValue = JsonHelper.getString(parserElement, DEFAULT);
        this.placeholder = JsonHelper.getString(parserElement, PLACEHOLDER);
        // The label key is written as a literal here and in appendJson, not through a constant
        // like the other keys.
        this.label = JsonHelper.getString(parserElement, "label");
    }

    //----------------------------------------------------------------------------

    /**
     * Adds the settings as an object stored under this option's name.
     */
    public void appendJson(final ObjectNode super_) {

        // The settings go into a fresh object node attached under the option's name, replacing any
        // entry of that name in super_. Example: option "region" with label "Region" and visible
        // true gives {"region":{"label":"Region","visible":true}}.
        final ObjectNode into = super_.objectNode();
        if (!CoreUtils.isNullOrEmpty(this.choices)) {
            into.put(CHOICES, this.choices);
        }
        if (!CoreUtils.isNullOrEmpty(this.defaultValue)) {
            into.put(DEFAULT, this.defaultValue);
        }
        if (!CoreUtils.isNullOrEmpty(this.placeholder)) {
            into.put(PLACEHOLDER, this.placeholder);
        }
        if (!CoreUtils.isNullOrEmpty(this.label)) {
            into.put("label", this.label);
        }
        // False flags are left out rather than written, so a reader has to treat absence as false.
        if (visible) {
            into.put(VISIBLE, this.visible);
        }
        if (required) {
            into.put(REQUIRED, this.required);
        }
        super_.set(name, into);
    }

    //----------------------------------------------------------------------------

    /**
     * Initializes from xml. Consumes reader.
     */
    public void readXml(final XMLStreamReader reader)
        throws XMLStreamException {

        // Attributes are read from the current element, so the reader must be positioned on this
        // option's start element.
        final String visible = reader.getAttributeValue(null, "visible");
        this.visible = ConversionUtils.parseBoolean(visible);
        final String required = reader.getAttributeValue(null, "required");
        this.required = ConversionUtils.parseBoolean(required);
        this.choices = reader.getAttributeValue(null, "choices");
        this.defaultValue = reader.getAttributeValue(null, "default");
        this.placeholder = reader.getAttributeValue(null, "placeholder");
        this.label = reader.getAttributeValue(null, "label");

        // nextTag skips whitespace, comments and processing instructions and stops at the next
        // tag; for an option without child elements the first end tag is its own, leaving the
        // reader on it. Non-whitespace text makes nextTag throw an XMLStreamException.
        while (reader.nextTag() != XMLStreamReader.END_ELEMENT) {
        }
    }

    //----------------------------------------------------------------------------

    /**
     * Writes this option as an xml element.
     */
    public void writeXml(final XMLStreamWriter writer)
        throws XMLStreamException {

        writer.writeStartElement(TAG);
        // The name is always written, though readXml doesn't read it back; the caller supplies it
        // to the constructor.
        writer.writeAttribute("name", this.name);
        if (!CoreUtils.isNullOrEmpty(this.choices)) {
            writer.writeAttribute("choices", this.choices);
        }
        if (!CoreUtils.isNullOrEmpty(this.defaultValue)) {
            writer.writeAttribute("default", this.defaultValue);
        }
        if (!CoreUtils.isNullOrEmpty(this.placeholder)) {
            writer.writeAttribute("placeholder", this.placeholder);
        }
        if (!CoreUtils.isNullOrEmpty(this.label)) {
            writer.writeAttribute("label", this.label);
        }
        // Only true flags are written, as the literal "true".
        if (visible) {
            writer.writeAttribute("visible", "true");
        }
        if (required) {
            writer.writeAttribute("required", "true");
        }
        writer.writeEndElement();
    }

    //----------------------------------------------------------------------------

    private String choices;
    private String defaultValue;
    private String placeholder;
    private String label;
    private boolean visible;

    private boolean required;

    //----------------------------------------------------------------------------

    // Constants
    public static final String TAG = "UIOption";

    /**
     * These keys are shared by the JSON form; the XML form uses the same literal strings directly.
     */
    public static final String VISIBLE = "visible";
    public static final String PLACEHOLDER = "placeholder";
    public static final String CHOICES = "choices";
    public static final String DEFAULT = "default";
    public static final String REQUIRED = "required";
}

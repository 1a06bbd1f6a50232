/*
 * Reads one map element of a metadata configuration from a StAX reader into its name, adapter
 * type, option texts and optional schema views. initialize takes the name and type attributes,
 * then walks the child elements. It stores ConfigOptions and SessionOptions text, hands SchemaView
 * to readSchemaViews when a factory is given, and skips anything else together with its
 * descendants. readSchemaViews works out the identifier case default from the config text already
 * read, then lets the factory create each MappedSchema, which reads on from the same reader.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.SessionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;

/*
 * Adapter type, session options and config options of a metadata map; referenced by DatabaseMetadata.
 */
public class MetaMapInfo extends BaseMetadata {
    private String adapterType;

    private String sessionOptions;

    private String configOptionsText;

    /**
     * Stays null unless a SchemaView child was read with a non-null factory, so getSchemaViews can
     * return null.
     */
    private ArrayList<SchemaTable> schemaViews;

    /**
     * Taken from the SchemaView element's version attribute, with 0 as the default; stays 0 when
     * no SchemaView is read.
     */
    private int version = 0;

	/**
	 * Expects the reader on the map's start element. The loop stops at the first END_ELEMENT it
	 * meets, so every child branch has to consume its element through its own end tag.
	 */
	void initialize(final MetaDatabase parent, final XMLStreamReader reader, final SessionFactory schemaToolSessionFactory) throws XMLStreamException, SqlException {
        setName(reader.getAttributeValue(null, "name"));
        this.adapterType = reader.getAttributeValue(null, "type");
        if (parent.logBuilder.isFineLoggable()) {
            parent.logBuilder.startLogMessage();
            parent.logBuilder.addLogPair("name", this.name);
            parent.logBuilder.addLogPair("adapter", this.adapterType);
            parent.logBuilder.log(Level.FINE, "MetaMapInfo.initialize");
        }
        int event = reader.next();
        while (event != XMLStreamConstants.END_ELEMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                final String eltName = reader.getLocalName();
                if (eltName.compareTo("ConfigOptions") == 0) {
                    // getElementText leaves the reader on this element's end tag, so the next()
                    // below moves past it; a child element inside ConfigOptions makes
                    // getElementText throw.
                    this.configOptionsText = reader.getElementText();
                } else if (eltName.compareTo("SessionOptions") == 0) {
                    this.sessionOptions = reader.getElementText();
                } else if (null != schemaToolSessionFactory && eltName.compareTo("SchemaView") == 0) {
                    this.schemaViews = readSchemaViews(reader, schemaToolSessionFactory);
                } else {
                    // skip the unknown element and its children
                    boolean done = false;
                    // Depth starts at 1 because the start tag is already consumed; for an element
                    // X holding one empty child Y it goes 2, 1, then 0 at X's end tag, leaving the
                    // reader there.
                    int depth = 1;
                    while (!done) {
                        event = reader.next();
                        if (event == XMLStreamConstants.START_ELEMENT) {
                            ++depth;
                        } else if (event == XMLStreamConstants.END_ELEMENT) {
                            --depth;
                            if (0 == depth) {
                                done = true;
                            }
                        }
                    }
                }
            }
            event = reader.next();
        }
    }

    /**
     * Expects the reader on the SchemaView start element; the case default for every mapped schema
     * is worked out once, before the children are read.
     */
    ArrayList<SchemaTable> readSchemaViews(final XMLStreamReader reader, final SessionFactory schemaToolSessionFactory) throws XMLStreamException, SqlException {
        this.version = getAttributeValue(reader, null, "version", 0);
        final ArrayList<SchemaTable> list = new ArrayList<>();
        boolean defaultUppercase = true;
        // configOptionsText is only used if already set, so ConfigOptions has to come before SchemaView in
        // the document to take effect. Option names are not trimmed. For example,
        // "A=1;UppercaseIdentifiers=false" turns defaults to lowercase, but "
        // UppercaseIdentifiers=false" does not.
        final String[] optionArray = null == this.configOptionsText ? new String[0] : this.configOptionsText.split(";");
        for (int optionIdx = 0, max = optionArray.length; optionIdx < max; optionIdx++) {
            // The limit of 2 keeps any further '=' in the value, and both name and value compare
            // case-insensitively, so uppercaseidentifiers=FALSE also turns the default off; once
            // off, no later entry turns it back on.
            final String[] pair = optionArray[optionIdx].split("=", 2);
            if (pair[0].equalsIgnoreCase("UppercaseIdentifiers") && 2 == pair.length && pair[1].equalsIgnoreCase("false")) {
                defaultUppercase = false;
            }
        }

        int event = reader.next();
        while (event != XMLStreamConstants.END_ELEMENT) {
            if (event == XMLStreamConstants.START_ELEMENT) {
                // Each child start element is checked by requireElement against MappedSchema
                // before its name attribute is read.
                requireElement(reader, "MappedSchema");
                final String name = reader.getAttributeValue(null, "name");
                final SchemaTable schema = schemaToolSessionFactory.createSchemaToolSchema(name, defaultUppercase);
                // The schema reads the rest of its own element; the loop then stops at the first
                // end tag it meets and relies on that being SchemaView's own.
                schema.initialize(reader, schemaToolSessionFactory);
                list.add(schema);
            }
            event = reader.next();
        }
        return list;
    }

    public ArrayList<SchemaTable> getSchemaViews() {
        return this.schemaViews;
    }

    public String getAdapterType() {
        return this.adapterType;
    }

    public void setAdapterType(final String adapterType) {
        this.adapterType = adapterType;
    }

    public String getSessionOptions() {
        return this.sessionOptions;
    }

    public void setSessionOptions(final String sessionOptions) {
        this.sessionOptions = sessionOptions;
    }

    public String getConfigOptionsText() {
        return this.configOptionsText;
    }

    public void setConfigOptionsText(final String configOptionsText) {
        this.configOptionsText = configOptionsText;
    }

    public int getVersion() {
        return this.version;
    }
}

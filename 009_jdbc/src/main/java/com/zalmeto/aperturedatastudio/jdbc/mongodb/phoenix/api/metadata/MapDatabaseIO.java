package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The MapDatabase element of the .config file: the name of the stored map and the configured SQL
 * names of its schemas and their tables ("Schema" and "Table" elements, each with the native
 * "name" and the "mappedName"), which the map builder keeps when it builds the map again.
 */
public class MapDatabaseIO {

    public static final String ELEMENT = "MapDatabase";

    private String name;
    private final Map<String, NameMapping> schemas = new LinkedHashMap<String, NameMapping>();

    public String getName() {
        return name;
    }

    /** The mapping of the schema made from the native package of that name, or null. */
    public NameMapping findSchemaMapping(String nativeName) {
        return schemas.get(nativeName);
    }

    /** Reads the element the reader is on, leaving the reader on its end tag. */
    public static MapDatabaseIO read(XMLStreamReader reader, MetaDatabase database) throws XMLStreamException {
        MapDatabaseIO result = new MapDatabaseIO();
        result.name = reader.getAttributeValue(null, "name");
        NameMapping schema = null;
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                NameMapping mapping = new NameMapping(reader.getAttributeValue(null, "name"),
                        reader.getAttributeValue(null, "mappedName"));
                if (depth == 2 && "Schema".equals(reader.getLocalName()) && mapping.getName() != null) {
                    schema = mapping;
                    result.schemas.put(mapping.getName(), mapping);
                } else if (depth == 3 && schema != null && "Table".equals(reader.getLocalName()) && mapping.getName() != null) {
                    schema.addChild(mapping);
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                if (--depth == 1) {
                    schema = null;
                }
            }
        }
        return result;
    }

    /** Passes over the element the reader is on, leaving the reader on its end tag. */
    public static void skip(XMLStreamReader reader, MetaDatabase database) throws XMLStreamException {
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
            }
        }
    }

    /** Writes the database's map information as a MapDatabase element. */
    public static void write(MetaDatabase database, AbstractXmlWriter writer, ConnectionOptions options) throws XMLStreamException {
        MapDatabaseIO map = database.getMapInfo();
        writer.writeStartElement(ELEMENT);
        if (map.name != null) {
            writer.writeAttribute("name", map.name);
        }
        for (NameMapping schema : map.schemas.values()) {
            writer.writeStartElement("Schema");
            writeNames(writer, schema);
            for (NameMapping table : schema.getChildren()) {
                writer.writeEmptyElement("Table");
                writeNames(writer, table);
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }

    private static void writeNames(AbstractXmlWriter writer, NameMapping mapping) throws XMLStreamException {
        writer.writeAttribute("name", mapping.getName());
        if (mapping.getMappedName() != null) {
            writer.writeAttribute("mappedName", mapping.getMappedName());
        }
    }
}

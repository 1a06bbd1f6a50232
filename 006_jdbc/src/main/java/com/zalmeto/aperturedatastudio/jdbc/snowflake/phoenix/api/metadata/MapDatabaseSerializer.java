package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads and writes the MapDatabase element of the .config file: what the stored relational map
 * was built from (the native metadata timestamp) and the schemas it holds, so a later open can
 * tell whether the native metadata changed since the map was built.
 */
public final class MapDatabaseSerializer {

    public static final String ELEMENT = "MapDatabase";

    /** The MapDatabase element as read back. */
    public static final class MapDatabase {
        public String timestamp;
        public final List<String> schemaNames = new ArrayList<String>();
    }

    private MapDatabaseSerializer() {
    }

    /** Writes the MapDatabase element for the database's current map (empty without one). */
    public static void write(MetaDatabase database, XmlWriterBase writer, Object options) throws XMLStreamException {
        DatabaseMetadata map = database.getMetaMap();
        writer.writeStartElement(ELEMENT);
        if (map != null) {
            if (map.getNativeMetadataTimestamp() != null) {
                writer.writeAttribute("timestamp", map.getNativeMetadataTimestamp());
            }
            for (int i = 0, n = map.getSchemaCount(); i < n; i++) {
                writer.writeEmptyElement("Schema");
                writer.writeAttribute("name", map.getSchema(i).getName());
            }
        }
        writer.writeEndElement();
    }

    /** Reads the element the reader is on, leaving the reader on its end tag. */
    public static MapDatabase read(XMLStreamReader reader, MetaDatabase database) throws XMLStreamException {
        MapDatabase result = new MapDatabase();
        result.timestamp = reader.getAttributeValue(null, "timestamp");
        int depth = 1;
        while (depth > 0) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                depth++;
                if (depth == 2 && "Schema".equals(reader.getLocalName())) {
                    String name = reader.getAttributeValue(null, "name");
                    if (name != null) {
                        result.schemaNames.add(name);
                    }
                }
            } else if (event == XMLStreamConstants.END_ELEMENT) {
                depth--;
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
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DatabaseProvider;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolObject;

/**
 * The "Map" element of a .config file (ConfigWriter.writeMap): the map's name, the adapter type,
 * the configuration and session option strings, and the native schemas of its SchemaView with
 * their mapped names and visibility, as the native metadata's configuration rules take them.
 */
public class MetaSchema extends AbstractColumn {

    private String adapterName;
    private String configOptions;
    private String sessionOptions;
    private final ArrayList<Schema> nativeOptions = new ArrayList<>();

    /** Reads the element from its start tag through its end tag. */
    void readFrom(MetaDatabase db, XMLStreamReader reader, DatabaseProvider api) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        adapterName = reader.getAttributeValue(null, "type");
        for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
            if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            String element = reader.getLocalName();
            if (element.equals("ConfigOptions")) {
                configOptions = reader.getElementText();
            } else if (element.equals("SessionOptions")) {
                sessionOptions = reader.getElementText();
            } else if (element.equals("SchemaView")) {
                readSchemaView(db, reader);
            } else {
                MapDatabaseIO.skip(reader, db);
            }
        }
    }

    private void readSchemaView(MetaDatabase db, XMLStreamReader reader) throws XMLStreamException {
        for (int event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
            if (event != XMLStreamConstants.START_ELEMENT) {
                continue;
            }
            if (reader.getLocalName().equals("Schema")) {
                Schema schema = new Schema(reader.getAttributeValue(null, SchemaToolObject.ATTR_NATIVE_NAME), null, false);
                String mapped = reader.getAttributeValue(null, SchemaToolObject.ATTR_MAPPED_NAME);
                if (mapped != null) {
                    schema.setMappedName(mapped);
                }
                schema.setVisible(!"false".equals(reader.getAttributeValue(null, SchemaToolObject.ATTR_VISIBLE)));
                nativeOptions.add(schema);
            }
            MapDatabaseIO.skip(reader, db);
        }
    }

    public String getAdapterName() {
        return adapterName;
    }

    public String getConfigOptionsString() {
        return configOptions;
    }

    public String getSessionOptionsString() {
        return sessionOptions;
    }

    /** The native schemas of the SchemaView (name, mapped name, visibility). */
    public ArrayList<Schema> getNativeOptions() {
        return nativeOptions;
    }
}

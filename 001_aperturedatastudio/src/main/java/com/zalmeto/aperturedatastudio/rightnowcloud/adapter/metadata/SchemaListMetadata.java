package com.zalmeto.aperturedatastudio.rightnowcloud.adapter.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import java.util.ArrayList;

/**
 * A user of the database configuration (User element): its name, its
 * default schema and the schemas it uses (UseSchema elements).
 */
public class SchemaListMetadata extends MetadataBase {
    static String revision = "$Revision$";

    /** A UseSchema element: the name of a used schema. */
    public static class SchemaUse extends MetadataBase {
        public SchemaUse(String name) {
            this.name = name;
        }
    }

    private String defaultSchema;
    private ArrayList<SchemaUse> schemaUses = new ArrayList<SchemaUse>();

    public SchemaListMetadata() {
    }

    /**
     * Reads the User element, the reader being on its start tag, up to its end tag.
     */
    public void parse(XMLStreamReader reader) throws XMLStreamException {
        name = reader.getAttributeValue(null, "name");
        defaultSchema = reader.getAttributeValue(null, "defaultSchema");
        schemaUses = new ArrayList<SchemaUse>();
        for(int event = reader.next(); event != XMLStreamReader.END_ELEMENT; event = reader.next()) {
            if(event != XMLStreamReader.START_ELEMENT)
                continue;
            expectElement(reader, "UseSchema");
            schemaUses.add(new SchemaUse(reader.getAttributeValue(null, "name")));
            skipElement(reader);
        }
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    public void setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public int getSchemaUseCount() {
        return schemaUses.size();
    }

    public SchemaUse getSchemaUse(int index) {
        return schemaUses.get(index);
    }

    public ArrayList<SchemaUse> getSchemaUses() {
        return schemaUses;
    }

    public void setSchemaUses(ArrayList<SchemaUse> schemaUses) {
        this.schemaUses = schemaUses;
    }
}

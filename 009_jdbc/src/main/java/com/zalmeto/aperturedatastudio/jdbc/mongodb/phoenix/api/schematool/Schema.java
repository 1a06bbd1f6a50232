package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ConfigWriter;

import java.util.ArrayList;

import javax.xml.stream.XMLStreamException;

/**
 * A schema of the schema tool and its tables, which the service detects on loadTables.
 */
public class Schema extends SchemaToolObject {

    private final SchemaToolService service;
    private ArrayList<SchemaToolTable> tables = new ArrayList<SchemaToolTable>();
    private boolean selected;

    public Schema(String nativeName, SchemaToolService service, boolean upperCaseNames) {
        super(nativeName, upperCaseNames);
        this.service = service;
    }

    /** Replaces the tables by those the service detects; none when it detects nothing. */
    public void loadTables() throws PhoenixException {
        ArrayList<SchemaToolTable> detected = service.detectTablesForSchema(this);
        tables = detected == null ? new ArrayList<SchemaToolTable>() : detected;
    }

    public ArrayList<SchemaToolTable> getTables() {
        return tables;
    }

    /** The table nodes of this schema. */
    public ArrayList<SchemaToolTable> getTableNodes() {
        return tables;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Enables or disables the schema with all its tables. */
    public void setEnabled(boolean enabled) {
        mappingDisabled = !enabled;
        for (SchemaToolTable table : tables) {
            table.setEnabled(enabled);
        }
    }

    /** Writes the schema with its visible tables and their columns as a Schema element. */
    public void writeTo(ConfigWriter writer) throws XMLStreamException {
        writer.writeStartElement("Schema");
        writer.writeAttribute(ATTR_NATIVE_NAME, nativeName);
        if (mappedName != null) {
            writer.writeAttribute(ATTR_MAPPED_NAME, mappedName);
        }
        writer.writeAttribute(ATTR_VISIBLE, isVisible ? VALUE_TRUE : VALUE_FALSE);
        for (SchemaToolTable table : tables) {
            writer.writeStartElement("Table");
            writer.writeAttribute(ATTR_NATIVE_NAME, table.getNativeName());
            if (table.getMappedName() != null) {
                writer.writeAttribute(ATTR_MAPPED_NAME, table.getMappedName());
            }
            writer.writeAttribute(ATTR_VISIBLE, table.isVisible() ? VALUE_TRUE : VALUE_FALSE);
            table.writeXml(writer);
            for (SchemaToolColumn column : table.getColumns()) {
                column.writeXml(writer);
            }
            writer.writeEndElement();
        }
        writer.writeEndElement();
    }
}

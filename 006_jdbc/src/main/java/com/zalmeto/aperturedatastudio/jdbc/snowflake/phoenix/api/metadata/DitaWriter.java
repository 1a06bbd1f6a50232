package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the relational map of a database as DITA reference topics: one topic per schema, listing
 * its tables and, in the long form, each table's columns with their native types. The names of
 * the written files are returned one per line.
 */
public class DitaWriter {

    /**
     * Writes the topics of the database's current map into the folder.
     *
     * @param folder where the topic files go; must exist
     * @param database the database whose map is written
     * @param longForm "true" to list the columns of every table
     * @return the paths of the written files, separated by newlines (empty when there is no map)
     */
    public String write(File folder, MetaDatabase database, String longForm) throws IOException {
        DatabaseMetadata map = database.getMetaMap();
        if (map == null) {
            return "";
        }
        boolean withColumns = Boolean.parseBoolean(longForm);
        StringBuilder written = new StringBuilder();
        Set<String> used = new HashSet<>();
        for (int s = 0; s < map.getSchemaCount(); s++) {
            MetaSchema schema = map.getSchema(s);
            String base = fileName(schema.getName());
            String name = base;
            for (int n = 2; !used.add(name); n++) {
                name = base + "_" + n;
            }
            File file = new File(folder, name + ".dita");
            try (OutputStream out = new FileOutputStream(file)) {
                writeSchema(out, schema, withColumns);
            } catch (XMLStreamException e) {
                throw new IOException(e);
            }
            if (written.length() > 0) {
                written.append('\n');
            }
            written.append(file.getPath());
        }
        return written.toString();
    }

    private static String fileName(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : (name == null ? "schema" : name).toLowerCase(Locale.ROOT).toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) ? c : '_');
        }
        return sb.toString();
    }

    private void writeSchema(OutputStream out, MetaSchema schema, boolean withColumns) throws XMLStreamException {
        XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        w.writeStartDocument("UTF-8", "1.0");
        w.writeDTD("<!DOCTYPE reference PUBLIC \"-//OASIS//DTD DITA Reference//EN\" \"reference.dtd\">");
        w.writeStartElement("reference");
        w.writeAttribute("id", fileName(schema.getName()));
        w.writeStartElement("title");
        w.writeCharacters(schema.getName());
        w.writeEndElement();
        w.writeStartElement("refbody");
        for (int t = 0; t < schema.getTableCount(); t++) {
            DbTableMeta table = schema.getTable(t);
            w.writeStartElement("section");
            w.writeAttribute("id", fileName(schema.getName() + "_" + table.getName()));
            w.writeStartElement("title");
            w.writeCharacters(table.getName());
            w.writeEndElement();
            if (withColumns) {
                w.writeStartElement("simpletable");
                w.writeStartElement("sthead");
                writeEntry(w, "Column");
                writeEntry(w, "Native type");
                w.writeEndElement();
                for (int c = 0; c < table.getColumnCount(); c++) {
                    Column column = table.getColumn(c);
                    w.writeStartElement("strow");
                    writeEntry(w, column.getName());
                    writeEntry(w, column.getTypeName());
                    w.writeEndElement();
                }
                w.writeEndElement();
            }
            w.writeEndElement();
        }
        w.writeEndElement();
        w.writeEndElement();
        w.writeEndDocument();
        w.flush();
        w.close();
    }

    private static void writeEntry(XMLStreamWriter w, String text) throws XMLStreamException {
        w.writeStartElement("stentry");
        w.writeCharacters(text == null ? "" : text);
        w.writeEndElement();
    }
}

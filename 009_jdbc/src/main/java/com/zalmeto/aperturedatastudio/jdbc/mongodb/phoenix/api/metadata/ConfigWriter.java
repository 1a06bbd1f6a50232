/*
 * Writes a MetaDatabase's configuration as XML in the layout ConfigLoader reads. The output is a
 * version 3 Database root holding one User, one Map and, when the database has map info, the map
 * database section. At FINE level it first logs the map info, database names and arguments.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.Schema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

public class ConfigWriter extends AbstractXmlWriter implements ConfigFormat {
    static String footprint = "$Revision$";

    public void write(MetaDatabase metaDatabase, String adapter, String userName, String mapName
            , String mapOptions, String configOptions, List<Schema> views, OutputStream fs
            , ConnectionOptions configProperties)
            throws SqlException {
        LogBuilder log = metaDatabase.getLogBuilder();
        if (log.isFineLoggable()) {
            log.startLogMessage(")|( Writing .config");
            if (metaDatabase.getMapInfo() != null)
                log.addLogPair("mapInfo", metaDatabase.getMapInfo().getName());
            if (metaDatabase.getMetaMap() != null) {
                StringBuilder dbNames = new StringBuilder();
                // Names are joined with ", " and primary databases marked '*'; databases a
                // (primary) and b log as "a*, b".
                for (DatabaseInfo dbInfo : metaDatabase.getMetaMap().databases) {
                    // Identity comparison with the first array entry, so a separator precedes
                    // every name but the first.
                    if (dbInfo != metaDatabase.getMetaMap().databases[0])
                        dbNames.append(", ");
                    dbNames.append(dbInfo.name);
                    if (dbInfo.primary)
                        dbNames.append('*');
                }
                log.addLogPair("dbs", dbNames.toString());

            }
            log.addLogPair("map", mapName);
            log.addLogPair("user", userName);
            log.addLogPair("adapter", adapter);
            log.log(Level.FINE, "MetaDatabase");
        }
        try {
            start(fs);
            writeStartElement("Database");
            writeNamespace(null, "http://config.example/cloud/config");
            writeIntAttribute("version", 3);
            // migrationVersion is written only when it is non-zero and differs from the version;
            // the loader defaults a missing one to the version.
            if (metaDatabase.getMigrationVersion() != 0 && metaDatabase.getMigrationVersion() != metaDatabase.getVersion()) {
                writeIntAttribute("migrationVersion", metaDatabase.getMigrationVersion());
            }
            // The map name doubles as the user's default schema.
            writeUser(userName, mapName);
            // The order here matters: mapOptions becomes the SessionOptions text and configOptions
            // the ConfigOptions text.
            writeMap(mapName, adapter, mapOptions, configOptions, views);
            if (metaDatabase.getMapInfo() != null) {
                MapDatabaseIO.write(metaDatabase, this, configProperties);
            }
            writeEndElement();
            finish();
        } catch (XMLStreamException e) {
            // Only XML stream failures are converted here; the output stream is neither closed nor
            // flushed by this method.
            throw ExceptionFactory.xmlStreamError(e);
        }
    }

    /**
     * Writes the user with two UseSchema entries: the default schema and PUBLIC.
     */
    private void writeUser(String userName,  String defaultSchema) throws XMLStreamException {
        writeStartElement("User");
        writeAttribute("name", userName);
        writeAttribute("defaultSchema", defaultSchema);
        // In StAX, an attribute written right after an empty element belongs to that element.
        writeEmptyElement("UseSchema");
        writeAttribute("name", defaultSchema);
        writeEmptyElement("UseSchema");
        writeAttribute("name", "PUBLIC");
        writeEndElement();
    }
    /**
     * Option blocks are written only for non-null, non-empty text, and SchemaView only for a
     * non-empty view list, each view writing itself.
     */
    private void writeMap(String mapName, String adapter, String mapProperties, String driverProps, List<Schema> views) throws XMLStreamException {
        writeStartElement("Map");
        writeAttribute("name", mapName);
        writeAttribute("type", adapter);
        if (driverProps != null && driverProps.length() > 0){
            writeStartElement("ConfigOptions");
            writeCharacters(driverProps);
            closeElement();
        }
        if (mapProperties != null && mapProperties.length() > 0){
            writeStartElement("SessionOptions");
            writeCharacters(mapProperties);
            closeElement();
        }
        if (views != null && views.size() > 0) {
            writeStartElement("SchemaView");
            writeAttribute("version", "3");
            for (Schema view : views) {
                view.writeTo(this);
            }
            writeEndElement();
        }
        writeEndElement();
    }
}

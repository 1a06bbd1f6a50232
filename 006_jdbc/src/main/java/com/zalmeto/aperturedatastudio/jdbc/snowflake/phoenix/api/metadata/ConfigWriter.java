/*
 * Writes a version 3 Database XML config that ConfigLoader can read back. It contains a User
 * element with its UseSchema entries, then a Map element with optional option strings and schema
 * views, then the map database when an adapter is set. At FINE level, a summary of the adapter,
 * map schemas, user and adapter type is logged first. An XMLStreamException becomes a driver
 * error.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.io.OutputStream;
import java.util.List;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.schematool.SchemaTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

public class ConfigWriter extends XmlWriterBase implements MetadataKeys {
   static String footprint = "$Revision$";

   /**
    * From the database this uses only logging, version values, and the adapter and map database;
    * the user, schema names, adapter type and options come from the arguments.
    */
   public void writeConfig(MetaDatabase database, String adapter, String user, String defaultSchema, String sessionOptions, String configOptions, List<SchemaTable> containers, OutputStream outputStream, ConnectionOptions connectionOptions) throws SqlException {
      AsyncLogger logBuilder = database.getLogBuilder();
      if (logBuilder.isFineLoggable()) {
         logBuilder.startLogMessage(")|( Writing .config");
         if (database.getAdapter() != null) {
            logBuilder.addLogPair("mapInfo", database.getAdapter().getName());
         }

         if (database.getMetaMap() != null) {
            StringBuilder dbsBuilder = new StringBuilder();
            MetaSchema[] mapSchemas = database.getMetaMap().schemas;
            int count = mapSchemas.length;

            // Builds a comma list of map schema names with '*' marking writable ones; for example,
            // A and a writable B give "A, B*". The separator is skipped for any entry identical to
            // the first.
            for(int i = 0; i < count; ++i) {
               if (mapSchemas[i] != mapSchemas[0]) {
                  dbsBuilder.append(", ");
               }

               dbsBuilder.append(mapSchemas[i].name);
               if (mapSchemas[i].writable) {
                  dbsBuilder.append('*');
               }
            }

            logBuilder.addLogPair("dbs", dbsBuilder.toString());
         }

         logBuilder.addLogPair("map", defaultSchema);
         logBuilder.addLogPair("user", user);
         logBuilder.addLogPair("adapter", adapter);
         logBuilder.log(Level.FINE, "MetaDatabase");
      }

      try {
         // start must come before any element, and finish after Database is closed.
         this.start(outputStream);
         this.writeStartElement("Database");
         this.writeNamespace((String)null, "http://vendor.example/cloud/config");
         this.writeIntAttribute("version", 3);
         // migrationVersion is written only when the create map mode is nonzero and differs from
         // the version; the loader defaults it to version when absent.
         if (database.getCreateMapMode() != 0 && database.getCreateMapMode() != database.getVersion()) {
            this.writeIntAttribute("migrationVersion", database.getCreateMapMode());
         }

         this.writeUser(user, defaultSchema);
         this.writeMap(defaultSchema, adapter, sessionOptions, configOptions, containers);
         if (database.getAdapter() != null) {
            MapDatabaseSerializer.write(database, this, connectionOptions);
         }

         this.writeEndElement();
         this.finish();
      } catch (XMLStreamException e) {
         throw PhoenixErrorFactory.fromException(e);
      }
   }

   /**
    * Each writeAttribute after writeEmptyElement attaches to that empty element, giving UseSchema
    * entries for the default schema and for PUBLIC.
    */
   private void writeUser(String userName, String defSchema) throws XMLStreamException {
      this.writeStartElement("User");
      this.writeAttribute("name", userName);
      this.writeAttribute("defaultSchema", defSchema);
      this.writeEmptyElement("UseSchema");
      this.writeAttribute("name", defSchema);
      this.writeEmptyElement("UseSchema");
      this.writeAttribute("name", "PUBLIC");
      this.writeEndElement();
   }

   private void writeMap(String name, String adapter, String sessionOptions, String configOptions, List<SchemaTable> containers) throws XMLStreamException {
      this.writeStartElement("Map");
      this.writeAttribute("name", name);
      this.writeAttribute("type", adapter);
      // Null or empty option strings are omitted entirely.
      if (configOptions != null && configOptions.length() > 0) {
         this.writeStartElement("ConfigOptions");
         this.writeCharacters(configOptions);
         this.writeEndElementInline();
      }

      if (sessionOptions != null && sessionOptions.length() > 0) {
         this.writeStartElement("SessionOptions");
         this.writeCharacters(sessionOptions);
         this.writeEndElementInline();
      }

      // SchemaView is written only when there is at least one container, and each container writes
      // its own content.
      if (containers != null && containers.size() > 0) {
         this.writeStartElement("SchemaView");
         this.writeAttribute("version", "3");

         for (SchemaTable container : containers) {
            container.writeTo(this);
         }

         this.writeEndElement();
      }

      // Closes Map, balancing the writeStartElement at the top of this method.
      this.writeEndElement();
   }
}

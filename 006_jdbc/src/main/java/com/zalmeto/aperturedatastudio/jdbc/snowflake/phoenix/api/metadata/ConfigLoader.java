/*
 * Loads a MetaDatabase's XML config file into its user map, schema array, adapter and map
 * database. loadConfig clears earlier state and optionally runs schema migration on the file. It
 * then streams the file and passes each Database root element, which must be version 3, to
 * readDatabase. readDatabase builds UserMeta entries and a MetaMapInfo adapter, and either reads
 * or skips the MapDatabase element. At the end it adds the connecting user when that user is
 * absent and copies the user map into the schemas array. I/O and XML parsing failures are rethrown
 * as driver errors.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.logging.Level;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.SessionFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.FilePersistence;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

public class ConfigLoader extends BaseMetadata implements MetadataKeys {
   public static void loadConfig(MetaDatabase metaDatabase, FilePersistence persistence, AbstractDriver driver, String userName, boolean bSkipMapDatabase, ConnectionOptions effectiveProps, ConnectionOptions systemProps) {
      // Builds the log message only when FINE logging is on.
      if (metaDatabase.logBuilder.isFineLoggable()) {
         metaDatabase.logBuilder.startLogMessage();
         metaDatabase.logBuilder.addLogPair("usemap", !bSkipMapDatabase);
         metaDatabase.logBuilder.addLogPair("Attaching to database", metaDatabase.configFile);
         metaDatabase.logBuilder.addText(")|( Reading .config");
         metaDatabase.logBuilder.log(Level.FINE, "MetaDatabase.loadConfigFile");
      }

      // Clears first, so a reload keeps no users or entries from an earlier read.
      metaDatabase.cachedEntries.clear();
      metaDatabase.schemaByName.clear();
      // Migration runs before the file is opened, so the reader sees the migrated content; an
      // IOException becomes a driver error.
      if (effectiveProps.getBoolean("EnableSchemaMigration")) {
         MetadataMigrator cacheMigrator = driver.getSchemaCacheMigrator(persistence, metaDatabase.logBuilder);

         try {
            cacheMigrator.migrateDatabase(metaDatabase.configFile, effectiveProps, systemProps);
         } catch (IOException e) {
            throw PhoenixErrorFactory.fromException(e);
         }
      }

      // Try-with-resources closes the stream on both the success and the error paths.
      try (InputStream is = persistence.getInputStream(metaDatabase.configFile)) {
         XMLInputFactory inputFactory = AbstractPhoenixAdapter.newXMLInputFactoryInstance();

         try {
            XMLStreamReader reader = inputFactory.createXMLStreamReader(is, "UTF-8");
            int event = reader.next();

            // StAX event 8 is END_DOCUMENT and 1 is START_ELEMENT.
            while(event != 8) {
               if (event == 1) {
                  requireElement(reader, "Database");
                  int version = getAttributeValue(reader, (String)null, "version", 0);
                  // migrationVersion defaults to version when the attribute is absent.
                  int createMapMode = getAttributeValue(reader, (String)null, "migrationVersion", version);
                  // Both values are stored before the version check, so they are already set on
                  // the database when an unsupported version throws.
                  metaDatabase.setVersion(version);
                  metaDatabase.setCreateMapMode(createMapMode);
                  if (3 != version) {
                     throw PhoenixErrorFactory.unsupportedVersion(metaDatabase.configFile, version, 3);
                  }

                  readDatabase(metaDatabase, reader, driver, userName, version, bSkipMapDatabase);
               }

               event = reader.next();
            }

            reader.close();
         } catch (XMLStreamException e) {
            throw PhoenixErrorFactory.fromException(e);
         }
      } catch (FileNotFoundException e) {
         // A missing file and other I/O failures map to different error codes, each with the file
         // name as argument.
         throw PhoenixErrorFactory.createErrorWithCauseAndArgs((AsyncLogger)null, (Throwable)e, 467, new Object[]{metaDatabase.configFile});
      } catch (IOException e) {
         throw PhoenixErrorFactory.createErrorWithCauseAndArgs((AsyncLogger)null, (Throwable)e, 452, new Object[]{metaDatabase.configFile});
      }
   }

   /**
    * Handles the children of Database and stops at the first END_ELEMENT event (2) it receives.
    */
   private static void readDatabase(MetaDatabase metaDatabase, XMLStreamReader reader, SessionFactory factory, String userName, int version, boolean bSkipMapDatabase) throws XMLStreamException {
      UserMeta defaultUser = null;
      int event = reader.next();

      while(event != 2) {
         if (event == 1) {
            String className = reader.getLocalName();
            if (className.equals("User")) {
               UserMeta user = new UserMeta();
               user.readFrom(metaDatabase, reader);
               metaDatabase.schemaByName.put(user.getName(), user);
               // The first User read becomes the template for an unlisted connecting user.
               if (defaultUser == null) {
                  defaultUser = user;
               }
            } else if (version > 1 && className.equals("Map")) {
               metaDatabase.adapter = new MetaMapInfo();
               metaDatabase.adapter.initialize(metaDatabase, reader, factory);
            } else if (version == 1 && className.equals("Schema")) {
               String type = reader.getAttributeValue((String)null, "type");
               if (!type.equals("local")) {
                  metaDatabase.adapter = new MetaMapInfo();
                  metaDatabase.adapter.initialize(metaDatabase, reader, factory);
               }
            } else if (reader.getLocalName().equals("MapDatabase")) {
               // When asked to skip, the element is consumed without building a map database.
               if (bSkipMapDatabase) {
                  MapDatabaseSerializer.skip(reader, metaDatabase);
               } else {
                  metaDatabase.mapDatabase = MapDatabaseSerializer.read(reader, metaDatabase);
               }
            }
         }

         event = reader.next();
      }

      // Adds a copy of the first user's default schema and users under the connecting user's name;
      // nothing is added when the file has no User elements.
      if (userName != null && defaultUser != null && metaDatabase.schemaByName.get(userName) == null) {
         UserMeta user = new UserMeta();
         user.setDefaultSchema(defaultUser.getDefaultSchemaName());
         user.setUsers(defaultUser.getUsers());
         user.name = userName;
         metaDatabase.schemaByName.put(userName, user);
      }

      Collection<UserMeta> schemaList = metaDatabase.schemaByName.values();
      // Snapshots the map, so the array follows the map's value iteration order.
      metaDatabase.schemas = new UserMeta[schemaList.size()];
      schemaList.toArray(metaDatabase.schemas);
   }
}

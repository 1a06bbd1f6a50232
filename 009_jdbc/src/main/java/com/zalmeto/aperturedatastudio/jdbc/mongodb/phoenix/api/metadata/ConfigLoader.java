/*
 * Reads a version 3 XML config file into a MetaDatabase. It clears the cached tables and users,
 * optionally runs a schema-cache migration, then walks the document with a StAX reader. The root
 * Database element supplies the version numbers, and its children fill in user definitions, the
 * schema and the map database. After parsing, a definition is added for the connecting user when
 * the file has none, and the user map is copied into an array.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.logging.Level;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DatabaseProvider;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.StreamProvider;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

public class ConfigLoader extends AbstractColumn implements ConfigFormat {

    /**
     * Entry point; load clears and refills the database's users, user array, schema and map
     * database from the file named by db.configFileName.
     */
    public static void load(MetaDatabase db, StreamProvider loader, DriverApiBase api, String user, boolean skipProperties, ConnectionOptions configOptions, ConnectionOptions connOptions) {
        if (db.logBuilder.isFineLoggable()) {
            db.logBuilder.startLogMessage();
            db.logBuilder.addLogPair("usemap",!skipProperties);
            db.logBuilder.addLogPair("Attaching to database", db.configFileName);
            db.logBuilder.addText(")|( Reading .config");
            db.logBuilder.log(Level.FINE, "MetaDatabase.loadConfigFile");
        }
        // Clearing first means a repeated load does not keep tables or users from an earlier read.
        db.tableCache.clear();
        db.users.clear();
       // Migration runs before the file is opened, so parsing reads the file as the migrator
       // leaves it.
       if (configOptions.getBoolean("EnableSchemaMigration")) {
            SchemaCacheMigrator migrator = api.getSchemaCacheMigrator(loader, db.logBuilder);
            try {
                migrator.migrate(db.configFileName, configOptions, connOptions);
            } catch (IOException e) {
                throw ExceptionFactory.ioException(e);
            }
        }
        try (InputStream fs = loader.getInputStream(db.configFileName)) {
            XMLInputFactory xmlFactory = AbstractDataAdapter.newXMLInputFactoryInstance();
            try {
                XMLStreamReader xmlReader = xmlFactory.createXMLStreamReader(fs, "UTF-8");
                try {
                int event = xmlReader.next();
                while (event != XMLStreamConstants.END_DOCUMENT) {
                    switch (event) {
                        case XMLStreamConstants.START_ELEMENT:
                            // Any top-level element other than Database is rejected here.
                            requireElement(xmlReader, "Database");

                            int version = getAttributeValue(xmlReader, null, "version", 0);
                            // A missing migrationVersion defaults to the version, and a missing
                            // version to 0, which then fails the version check.
                            int migrationVersion = getAttributeValue(xmlReader, null, "migrationVersion", version);

                            db.setVersion(version);
                            db.setMigrationVersion(migrationVersion);
                            // only version 3 of the config format is supported
                            if (3 != version) {
                                throw ExceptionFactory.badFileVersionNumber(db.configFileName, version, 3);
                            }
                            // Consumes the Database element's children; the outer loop then
                            // continues to the end of the document.
                            readElements(db, xmlReader, api, user, version, skipProperties);
                            break;
                    }
                    event = xmlReader.next();
                }
                } finally {
                    xmlReader.close();
                }
            } catch (XMLStreamException e) {
                throw ErrorFactory.xmlStreamError(e);
            }
        } catch (FileNotFoundException e) {
            // A missing file and other I/O failures raise different error codes, each carrying the
            // file name.
            throw ExceptionFactory.newException(null, e, 467, new Object[]{db.configFileName});
        } catch (IOException e) {
            throw ExceptionFactory.newException(null, e, 452, new Object[]{db.configFileName});
        }
    }

    /**
     * Reads child elements of Database until the next END_ELEMENT event.
     */
    private static void readElements(MetaDatabase db, XMLStreamReader xmlReader, DatabaseProvider api, String user,  int version, boolean skipProperties) throws XMLStreamException {
        int event = xmlReader.next();
        UserDefinition anyUser = null;
        // The loop ends at the first END_ELEMENT it sees, so each child reader must consume its
        // element through its own end tag, or parsing would stop after that child.
        while (event != XMLStreamConstants.END_ELEMENT) {

            switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    String elementName = xmlReader.getLocalName();
                    if (elementName.equals("User")) {
                          UserDefinition userDefn = new UserDefinition();
                          userDefn.readFrom(db, xmlReader);
                          // Users are keyed by name; a later user with the same name replaces the
                          // earlier one, while anyUser stays the first user read.
                          db.users.put(userDefn.getName(), userDefn);
                          if (anyUser == null)
                              anyUser = userDefn;
                    }
                    else if (version > 1 && elementName.equals("Map")) {
                        db.schema = new MetaSchema();
                        db.schema.readFrom(db, xmlReader, api);
                    }
                    else if (version == 1 && elementName.equals("Schema")) {
                        String type = xmlReader.getAttributeValue(null, "type");
                        // local schemas are skipped
                        if (!type.equals("local")){
                            db.schema = new MetaSchema();
                            db.schema.readFrom(db, xmlReader,api);
                        }
                    }
                    else if (xmlReader.getLocalName().equals("MapDatabase")) {
                        // With skipProperties the MapDatabase element is consumed without being
                        // stored, leaving db.mapDatabase untouched.
                        if (skipProperties) {
                            MapDatabaseIO.skip(xmlReader, db);
                        }
                        else {
                           db.mapDatabase = MapDatabaseIO.read(xmlReader, db);
                        }
                    }
                    break;
            }
            event = xmlReader.next();
        }

        //create the current user on the fly in case the config file does not contain one. the user is modeled on the first user
        if (user != null && anyUser != null && db.users.get(user) == null) {
            UserDefinition userDefn = new UserDefinition();
            userDefn.setDefaultSchema(anyUser.getEffectiveDefaultSchema());
            userDefn.setUseSchemas(anyUser.getUseSchemas());
            userDefn.name = user;
            db.users.put(user, userDefn);
        }

        // The array is rebuilt after any added user, so it holds every entry of the user map.
        Collection userDefs = db.users.values();
        db.userDefinitions = new UserDefinition[userDefs.size()];
        userDefs.toArray(db.userDefinitions);

    }
}

package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.DriverApiBase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ConfigFileStore;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.SqlLibrary;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Brings a schema-map file written in an older format up to date before it is read: the native
 * metadata (.native, whose document element carries format version 12) and the configuration
 * (.config, version 3). A file in another version is rewritten through writeNativeSchema or
 * writeSchema, which a driver overrides with its own migration; the old file is kept with the
 * suffix ".bak". Files are only rewritten where the library can write them.
 */
public class SchemaCacheMigrator {

    private static final int NATIVE_VERSION = 12;
    private static final int CONFIG_VERSION = 3;

    protected final DriverApiBase driverApi;
    protected final SqlLibrary library;
    protected final LogBuilder logBuilder;

    public SchemaCacheMigrator(DriverApiBase driverApi, SqlLibrary library, LogBuilder logBuilder) {
        this.driverApi = driverApi;
        this.library = library;
        this.logBuilder = logBuilder;
    }

    /** Migrates the native metadata file. */
    public void migrate(String fileName, ConnectionOptions sessionOptions) {
        try {
            migrate(fileName, NATIVE_VERSION, sessionOptions, null, true);
        } catch (IOException e) {
            throw ExceptionFactory.ioException(e);
        }
    }

    /** Migrates the configuration file. */
    public void migrate(String fileName, ConnectionOptions configOptions, ConnectionOptions connectionOptions)
            throws IOException {
        migrate(fileName, CONFIG_VERSION, configOptions, connectionOptions, false);
    }

    /** Writes the native metadata of the given older version in the current form; here unchanged. */
    public void writeNativeSchema(int version, XMLStreamReader source, XMLStreamWriter target, ConnectionOptions sessionOptions)
            throws XMLStreamException {
        copy(source, target);
    }

    /** Writes the configuration of the given older version in the current form; here unchanged. */
    public void writeSchema(int version, XMLStreamReader source, XMLStreamWriter target, ConnectionOptions sessionOptions,
            ConnectionOptions connectionOptions) throws XMLStreamException {
        copy(source, target);
    }

    private void migrate(String fileName, int currentVersion, ConnectionOptions options, ConnectionOptions connectionOptions,
            boolean nativeFile) throws IOException {
        if (!(library instanceof ConfigFileStore) || !((ConfigFileStore) library).exists(fileName)) {
            return;
        }
        ConfigFileStore store = (ConfigFileStore) library;
        int version = readVersion(fileName);
        if (version == currentVersion) {
            return;
        }
        if (logBuilder != null && logBuilder.isLoggable(Level.FINE)) {
            logBuilder.startLogMessage().addLogPair("migrate", fileName).addLogPair("version", Integer.valueOf(version))
                    .log(Level.FINE, "SchemaCacheMigrator.migrate");
        }
        String migrated = fileName + ".migrated";
        try (InputStream in = library.getInputStream(fileName);
                OutputStream out = store.getOutputStream(migrated, ConfigFileStore.getFileMode(fileName, options))) {
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(in);
            XMLStreamWriter writer = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
            writer.writeStartDocument("UTF-8", "1.0");
            if (nativeFile) {
                writeNativeSchema(version, reader, writer, options);
            } else {
                writeSchema(version, reader, writer, options, connectionOptions);
            }
            writer.writeEndDocument();
            writer.close();
            reader.close();
        } catch (XMLStreamException e) {
            store.delete(migrated);
            throw new IOException(e);
        }
        store.copy(fileName, fileName + ".bak", true);
        store.copy(migrated, fileName, true);
        store.delete(migrated);
    }

    /** The version attribute of the document element; 0 when it has none. */
    private int readVersion(String fileName) throws IOException {
        try (InputStream in = library.getInputStream(fileName)) {
            XMLStreamReader reader = XMLInputFactory.newFactory().createXMLStreamReader(in);
            while (reader.hasNext()) {
                if (reader.next() == XMLStreamConstants.START_ELEMENT) {
                    String v = reader.getAttributeValue(null, "version");
                    return v == null ? 0 : Integer.parseInt(v.trim());
                }
            }
            return 0;
        } catch (XMLStreamException | NumberFormatException e) {
            throw new IOException(e);
        }
    }

    /** Copies the elements, attributes, namespaces and text of the document. */
    private static void copy(XMLStreamReader source, XMLStreamWriter target) throws XMLStreamException {
        while (source.hasNext()) {
            switch (source.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    target.writeStartElement(nonNull(source.getPrefix()), source.getLocalName(), nonNull(source.getNamespaceURI()));
                    for (int i = 0; i < source.getNamespaceCount(); i++) {
                        target.writeNamespace(nonNull(source.getNamespacePrefix(i)), source.getNamespaceURI(i));
                    }
                    for (int i = 0; i < source.getAttributeCount(); i++) {
                        target.writeAttribute(nonNull(source.getAttributePrefix(i)), nonNull(source.getAttributeNamespace(i)),
                                source.getAttributeLocalName(i), source.getAttributeValue(i));
                    }
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    target.writeEndElement();
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                    target.writeCharacters(source.getText());
                    break;
                case XMLStreamConstants.CDATA:
                    target.writeCData(source.getText());
                    break;
                case XMLStreamConstants.COMMENT:
                    target.writeComment(source.getText());
                    break;
                default:
                    break;
            }
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}

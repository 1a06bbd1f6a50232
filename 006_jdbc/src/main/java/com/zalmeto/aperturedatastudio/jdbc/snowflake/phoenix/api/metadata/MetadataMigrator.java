/*
 * Upgrades a versioned XML file whose root is Database or Native by streaming a rewritten copy
 * into a temporary file. It then moves the old file to a backup name and the copy into its place.
 * migrate reads the root's version, returns early when it is already current, rejects versions
 * outside the supported range, and hands reader and writer to transformDatabase or
 * transformNative, both of which run copyWithVersion. That copy rewrites the root's version
 * attribute. For Database files it also drops the TRUNCATEMETHOD config entry and, unless the
 * settings use the schema tool, the contents of MapDatabase elements.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.AsyncLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.FilePersistence;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;

public class MetadataMigrator {
    private final FilePersistence fileStore;

    /**
     * Consulted only for usesSchemaTool, which decides whether MapDatabase contents survive the
     * copy.
     */
    protected final AbstractDriver settings;

    protected final AsyncLogger context;

    /**
     * Config files at versions 2 through 3 are accepted, with 3 the target.
     */
    public static final int DATABASE_VERSION = 3;

    /**
     * Native files at versions 11 through 12 are accepted, with 12 the target.
     */
    public static final int NATIVE_VERSION = 12;

    public MetadataMigrator(final AbstractDriver settings, final FilePersistence fileStore, final AsyncLogger context) {
        this.settings = settings;
        this.fileStore = fileStore;
        this.context = context;
    }

    private static final XMLInputFactory xmlInputFactory = AbstractPhoenixAdapter.newXMLInputFactoryInstance();

    /**
     * The path given is treated as the file itself; its text before the last dot names the backup
     * and temporary files.
     */
    public final void migrateDatabase(final String configDir, final ConnectionOptions configOptions, final ConnectionOptions loadOptions) throws IOException {
        migrate(configDir, "Database", true, 2, DATABASE_VERSION, configOptions, loadOptions);
    }

    public final void migrateNative(final String configDir, final ConnectionOptions loadOptions) throws IOException {
        migrate(configDir, "Native", false, 11, NATIVE_VERSION, null, loadOptions);
    }

    private void migrate(final String filePath, final String docElement, final boolean isConfig, final int minVersion, final int maxVersion, final ConnectionOptions configOptions, final ConnectionOptions loadOptions) throws IOException {
        final int oldVersion = readVersion(filePath, docElement);
        // Returns before the option checks, so a file already at the target version needs no
        // options.
        if (oldVersion == maxVersion) {
            return; // no migration necessary
        }

        String version = isConfig ? "config" : "native";
        // readVersion gives -1 when it finds no start element, which is below both minimum
        // versions and so rejected here.
        if (oldVersion < minVersion || oldVersion > maxVersion) {
            throw PhoenixErrorFactory.unsupportedVersion(version, oldVersion, maxVersion);
        }
        if (loadOptions == null || (isConfig && configOptions == null)) {
            throw PhoenixErrorFactory.raiseErrorWithArgs(9936, new Object[] {"Migrate was called where migrate does not apply. Contact support."});
        }
        // For /cfg/db.xml at config version 2 this gives backup /cfg/db-2.config and temporary
        // /cfg/db-3.config; a path with no dot makes substring throw.
        String oldFile = filePath.substring(0, filePath.lastIndexOf('.'));
        String backupFile = String.format("%s-%d.%s", oldFile, oldVersion, version);
        String tempFile = String.format("%s-%d.%s", oldFile, maxVersion, version);
        int flags = FilePersistence.getWriteFlags(filePath, loadOptions);
        try (InputStream in = this.fileStore.getInputStream(filePath)) {
            try (OutputStream out = this.fileStore.getOutputStream(tempFile, flags)) {
                XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(in, "UTF-8");
                XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
                try {
                    if (isConfig) {
                        transformDatabase(oldVersion, reader, writer, configOptions, loadOptions);
                    } else {
                        transformNative(oldVersion, reader, writer, loadOptions);
                    }
                } catch (XMLStreamException ex) {
                    throw ex;
                } catch (Exception ex) {
                    throw PhoenixErrorFactory.raiseErrorWithCauseAndArgs((AsyncLogger) null, ex, 9622, new Object[] {filePath});
                }
                writer.close();
                reader.close();
            }
        } catch (XMLStreamException ex) {
            throw new IOException("Problem with XML synax in " + filePath, ex);
        }
        // The moves run only after both streams are closed; an existing backup of the same old
        // version is kept rather than overwritten.
        if (!this.fileStore.exists(backupFile)) {
            this.fileStore.move(filePath, backupFile);
        }
        this.fileStore.move(tempFile, filePath);
    }

    public void transformDatabase(final int oldVersion, final XMLStreamReader reader, final XMLStreamWriter writer, final ConnectionOptions configOptions, final ConnectionOptions loadOptions) throws XMLStreamException {
        copyWithVersion(reader, writer, "Database", MetadataMigrator.DATABASE_VERSION);
    }

    public void transformNative(final int oldVersion, final XMLStreamReader reader, final XMLStreamWriter writer, final ConnectionOptions loadOptions) throws XMLStreamException {
        copyWithVersion(reader, writer, "Native", NATIVE_VERSION);
    }

    /**
     * Copies event by event. Only start and end tags, text, whitespace and CDATA are carried over,
     * so comments and processing instructions are dropped and CDATA is written as escaped text.
     * The version attribute is replaced only on elements named targetElement that already have
     * one; none is added.
     */
    void copyWithVersion(final XMLStreamReader reader, final XMLStreamWriter writer, final String targetElement, final int version) throws XMLStreamException {
        // Namespace of the first element; a later element gets its own default namespace
        // declaration only when its namespace differs from this one.
        String defaultNs = null;
        // Turns true at the Database start element of a config copy and stays true for the rest of
        // the document; it is never set for Native.
        boolean databaseElt = false;
        // Name of the latest start element, cleared at each end tag, so the TRUNCATEMETHOD filter
        // only sees text after the ConfigOptions start tag and before any child closes.
        String elt = null;
        writer.writeStartDocument();
        int event = reader.next();
        while (event != XMLStreamConstants.END_DOCUMENT) {
            switch (event) {
            case XMLStreamConstants.START_ELEMENT:
                elt = reader.getLocalName();
                final boolean targetElt = targetElement.equals(elt);
                if (targetElt) {
                    databaseElt = "Database".equals(elt);
                }
                writer.writeStartElement(elt);
                if (defaultNs == null || !defaultNs.equals(reader.getNamespaceURI())) {
                    writer.writeDefaultNamespace(reader.getNamespaceURI());
                }
                if (defaultNs == null) {
                    defaultNs = reader.getNamespaceURI();
                }
                final int nsCount = reader.getNamespaceCount();
                for (int i = 0; i < nsCount; ++i) {
                    final String prefix = reader.getNamespacePrefix(i);
                    // Prefixed declarations are copied as they stand; the default one was written
                    // above.
                    if (prefix != null && !prefix.isEmpty()) { // default ns handled above
                        writer.writeNamespace(prefix, reader.getNamespaceURI(i));
                    }
                }
                int ac = reader.getAttributeCount();
                for (int i = 0; i < ac; ++i) {
                    String attrName = reader.getAttributeLocalName(i);
                    String attrVal = reader.getAttributeValue(i);
                    if (targetElt && "version".equals(attrName)) {
                        attrVal = Integer.toString(version);
                    }
                    String ns = reader.getAttributeNamespace(i);
                    if (ns != null && !ns.isEmpty()) {
                        writer.writeAttribute(ns, attrName, attrVal);
                    } else {
                        writer.writeAttribute(attrName, attrVal);
                    }
                }
                // Reads ahead to MapDatabase's end tag and closes the element, so its attributes
                // are kept but all child elements and text are dropped.
                if (databaseElt && "MapDatabase".equals(elt) && !this.settings.usesSchemaTool()) {
                    while (event != XMLStreamConstants.END_ELEMENT || !"MapDatabase".equals(reader.getLocalName())) {
                        event = reader.next();
                    }
                    writer.writeEndElement();
                }
                break;
            case XMLStreamConstants.CHARACTERS:
            case XMLStreamConstants.SPACE:
            case XMLStreamConstants.CDATA:
                String data = reader.getText();
                if (databaseElt && "ConfigOptions".equals(elt)) {
                    // remove TRUNCATEMETHOD
                    int index = data.indexOf("TRUNCATEMETHOD=");
                    int end = data.indexOf(';', index + 1);
                    if (index > -1 && end > index) {
                        data = data.substring(0, index) + data.substring(end + 1);
                    }
                }
                writer.writeCharacters(data);
                break;
            case XMLStreamConstants.END_ELEMENT:
                writer.writeEndElement();
                elt = null;
                break;
            }
            event = reader.next();
        }
        writer.writeEndDocument();
    }

    int readVersion(final String file, final String docElement) throws IOException {
        try (InputStream in = this.fileStore.getInputStream(file)) {
            XMLStreamReader reader = xmlInputFactory.createXMLStreamReader(in, "UTF-8");
            int event = reader.next();
            while (event != XMLStreamConstants.END_DOCUMENT) {
                if (event == XMLStreamConstants.START_ELEMENT) {
                    // Only the first start element is checked; a different name makes require
                    // throw, which surfaces as IOException.
                    reader.require(XMLStreamReader.START_ELEMENT, null, docElement);
                    return StringUtils.parseShort(reader.getAttributeValue(null, "version"));
                }
                event = reader.next();
            }
            // assume unversioned file
            return -1;
        } catch (XMLStreamException ex) {
            throw new IOException("Problem with XML synax in " + file, ex);
        }
    }
}

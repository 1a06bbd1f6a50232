package com.zalmeto.aperturedatastudio.jdbc.mongodb.migrate;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBNativeType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBTypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.schematool.SchemaToolObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;

import java.util.logging.Level;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Rewrites a configuration document of an older format as version 3. The Database element gets
 * version 3 and keeps the version it had as migrationVersion; a SchemaView gets version 3; the
 * native type a SchemaView column is mapped to is written by the type's registered external name,
 * found by its external or its internal name. Everything else is copied as read. The options are
 * those of the connection that migrates; no rule of this format depends on them.
 */
class TypeMigrator extends MigrationBase {

    private static final String CONFIG_VERSION = "3";

    private final MongoDBTypeFactory typeFactory;

    TypeMigrator(XMLStreamReader reader, XMLStreamWriter writer, MongoDBTypeFactory typeFactory,
            ConnectionOptions sessionOptions, ConnectionOptions connectionOptions, LogBuilder logBuilder) {
        super(reader, writer, logBuilder);
        this.typeFactory = typeFactory;
    }

    @Override // com.zalmeto.aperturedatastudio.jdbc.mongodb.migrate.MigrationBase
    protected String getFormatName() {
        return "config";
    }

    @Override // com.zalmeto.aperturedatastudio.jdbc.mongodb.migrate.MigrationBase
    protected void writeBody() throws XMLStreamException {
        while (this.reader.hasNext()) {
            int event = this.reader.next();
            switch (event) {
                case XMLStreamConstants.START_ELEMENT:
                    writeStartElement();
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    this.writer.writeEndElement();
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.SPACE:
                    this.writer.writeCharacters(this.reader.getText());
                    break;
                case XMLStreamConstants.CDATA:
                    this.writer.writeCData(this.reader.getText());
                    break;
                case XMLStreamConstants.COMMENT:
                    this.writer.writeComment(this.reader.getText());
                    break;
                case XMLStreamConstants.END_DOCUMENT:
                    this.writer.flush();
                    return;
                default:
                    break;
            }
        }
        this.writer.flush();
    }

    private void writeStartElement() throws XMLStreamException {
        String element = this.reader.getLocalName();
        this.writer.writeStartElement(nonNull(this.reader.getPrefix()), element, nonNull(this.reader.getNamespaceURI()));
        for (int i = 0; i < this.reader.getNamespaceCount(); i++) {
            this.writer.writeNamespace(nonNull(this.reader.getNamespacePrefix(i)), this.reader.getNamespaceURI(i));
        }
        boolean database = "Database".equals(element);
        boolean versioned = database || "SchemaView".equals(element);
        String oldVersion = getAttribute("version");
        for (int i = 0; i < this.reader.getAttributeCount(); i++) {
            String name = this.reader.getAttributeLocalName(i);
            String value = this.reader.getAttributeValue(i);
            if (versioned && "version".equals(name)) {
                value = CONFIG_VERSION;
            } else if ("Column".equals(element) && SchemaToolObject.ATTR_MAPPED_NATIVE_TYPE_NAME.equals(name)) {
                value = externalTypeName(value);
            }
            this.writer.writeAttribute(nonNull(this.reader.getAttributePrefix(i)), nonNull(this.reader.getAttributeNamespace(i)),
                    name, value);
        }
        if (versioned && oldVersion == null) {
            this.writer.writeAttribute("version", CONFIG_VERSION);
        }
        // A file migrated before keeps the version it was first migrated from.
        if (database && oldVersion != null && getAttribute("migrationVersion") == null) {
            this.writer.writeAttribute("migrationVersion", oldVersion);
        }
    }

    /** The registered external name of the named type; an unknown name is kept. */
    private String externalTypeName(String typeName) {
        MongoDBNativeType type = this.typeFactory.getTypeByExternalNativeName(typeName);
        if (type == null) {
            type = this.typeFactory.getTypeByInternalNativeName(typeName);
        }
        if (type == null || type.getExternalNativeName().equals(typeName)) {
            return typeName;
        }
        if (this.logBuilder.isFineLoggable()) {
            this.logBuilder.startLogMessage().addLogPair("type", typeName).addLogPair("migrated", type.getExternalNativeName())
                    .log(Level.FINE, "TypeMigrator.externalTypeName");
        }
        return type.getExternalNativeName();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}

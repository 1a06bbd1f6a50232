/*
 * Rewrites a native MongoDB schema while streaming it with StAX, turning Field elements linked by
 * a parentField attribute into nested Members elements. A chain of methods walks Native, Packages,
 * Package, Object and Fields. Each copies its start tag at a fixed tab depth, hands each child
 * start tag to the next level and closes on its own end tag. Inside Fields every Field becomes a
 * FieldNode, and the tree is written only when Fields ends, with list or UDT types and metaPath
 * attributes. Array indexes in names are folded to 0, so repeated array elements merge into one
 * entry.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.migrate;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

class NativeSchemaMigrator extends MigrationBase {
    /**
     * One input Field. Its members and parent form the tree rebuilt from parentField names, and
     * attribute values stay raw strings that are null-checked before being written.
     */
    private class FieldNode {
        private final String fieldName;
        private final String nativeType;
        private final String nullable;
        private final String length;
        private final String primaryKeyOrdinal;
        private final String parentFieldName;
        private final List<FieldNode> members;
        private FieldNode parent;

        /**
         * Reads attributes through getAttribute right after a Field start event. Name and
         * parentField are index-normalized so they match the keys of the field map.
         */
        private FieldNode() {
            this.fieldName = NativeSchemaMigrator.this.normalizeArrayIndexes(NativeSchemaMigrator.this.getAttribute("name"));
            this.nativeType = NativeSchemaMigrator.this.getAttribute("nativeType");
            this.nullable = NativeSchemaMigrator.this.getAttribute("nullable");
            this.length = NativeSchemaMigrator.this.getAttribute("length");
            this.primaryKeyOrdinal = NativeSchemaMigrator.this.getAttribute("primaryKeyOrdinal");
            this.parentFieldName = NativeSchemaMigrator.this.normalizeArrayIndexes(NativeSchemaMigrator.this.getAttribute("parentField"));
            this.members = new LinkedList<>();
        }

        /**
         * Links both ways, because writeField reads parent to choose the metaPath step and the
         * name label.
         */
        private void addMember(FieldNode member) {
            this.members.add(member);
            member.parent = this;
        }

        private boolean isArray() {
            return "ARRAY".equals(this.nativeType);
        }

        private boolean isObject() {
            return "OBJECT".equals(this.nativeType);
        }

        /**
         * True only for a scalar-typed node that still has members. Such a node is written as
         * *UDT, gets a /U path suffix and drops its length.
         */
        private boolean hasNestedFields() {
            return !isObject() && !isArray() && this.members != null && this.members.size() > 0;
        }

        /**
         * Writes this node and then, recursively, its members; parentPath is the enclosing node's
         * metaPath, or empty for top-level fields. All attributes come before any child content
         * because StAX accepts attributes only right after a start or empty element.
         */
        private void writeField(XMLStreamWriter writer, int indentDepth, String parentPath) throws XMLStreamException {
            writer.writeCharacters(StringUtils.repeat(indentDepth, '\t'));
            if (this.members.isEmpty()) {
                writer.writeEmptyElement("http://datadirect.com/cloud/native", "Field");
            } else {
                writer.writeStartElement("http://datadirect.com/cloud/native", "Field");
            }
            // Char 46 is '.', so only the last dotted segment is kept: "address.city" gives "city"
            // and "tags.0" gives "0". A name without a dot stays whole because lastIndexOf returns
            // -1.
            String simpleFieldName = this.fieldName.substring(this.fieldName.lastIndexOf(46) + 1);
            String metaPath = this.parent == null ? simpleFieldName : this.parent.isObject() ? parentPath + "/U" + simpleFieldName : this.parent.isArray() ? parentPath + "/L" : parentPath + simpleFieldName;
            if (!isObject() && !isArray()) {
                if (this.members == null || this.members.size() <= 0) {
                    metaPath = metaPath + "/*";
                } else {
                    metaPath = metaPath + "/U";
                }
            }
            boolean labeledAttribute = false;
            String nameAttribute = simpleFieldName;
            // An array element's simple name is a number, so it borrows a label from the array
            // above. For tags (ARRAY) with tags.0 the loop below does not run because tags is top
            // level, so the element is named tags and m:simple="0" is written.
            if (this.parent != null && this.parent.isArray() && !isArray() && !isObject()) {
                // climb through nested arrays to the field whose name labels this element
                FieldNode parentNode = this.parent;
                // Stops at the first array whose parent is an object and takes only that array's
                // last segment; otherwise it keeps climbing through arrays and uses the full
                // dotted name where it stops. Example: obj (OBJECT) > obj.arr (ARRAY) > obj.arr.0
                // is named arr.
                while (parentNode.parent != null && parentNode.isArray()) {
                    if (parentNode.parent.isObject()) {
                        labeledAttribute = true;
                        break;
                    }
                    parentNode = parentNode.parent;
                }
                if (labeledAttribute) {
                    nameAttribute = parentNode.fieldName.substring(parentNode.fieldName.lastIndexOf(46) + 1);
                } else {
                    nameAttribute = parentNode.fieldName;
                }
            }
            if (NativeSchemaMigrator.this.logBuilder.isFineLoggable()) {
                NativeSchemaMigrator.this.logBuilder.startLogMessage().addLogPair("field", this.fieldName).addLogPair("path", metaPath)
                        .log(Level.FINE, "MongoDBMigrateNative2to3$Field.write");
            }
            // If unescaping changes the name, the unescaped form is written, and the flag forces
            // metaPath onto a leaf so the escaped path is still recorded.
            String unescapedName = MetaPath.unescape(nameAttribute);
            boolean simple = !nameAttribute.contentEquals(unescapedName);
            writer.writeAttribute("name", simple ? unescapedName : nameAttribute);
            // ARRAY maps to *LIST, OBJECT and scalars with members map to *UDT, and any other type
            // is copied unchanged.
            String nativeTypeLabeledAttribute = isArray() ? "*LIST" : (isObject() || hasNestedFields()) ? "*UDT" : this.nativeType;
            writer.writeAttribute("nativeType", nativeTypeLabeledAttribute);
            if (this.length != null && !hasNestedFields()) {
                writer.writeAttribute("length", this.length);
            }
            if (this.nullable != null) {
                writer.writeAttribute("nullable", this.nullable);
            }
            if (this.primaryKeyOrdinal != null) {
                writer.writeAttribute("primaryKeyOrdinal", this.primaryKeyOrdinal);
            }
            // m:simple keeps the real last segment whenever the name was borrowed from an ancestor
            // array.
            if (!nameAttribute.equals(simpleFieldName)) {
                writer.writeAttribute("http://datadirect.com/cloud/native/mongodb", "simple", simpleFieldName);
            }
            if (this.members.isEmpty()) {
                if (!metaPath.equals(nameAttribute + "/*") || simple) {
                    writer.writeAttribute("metaPath", metaPath);
                }
            } else {
                NativeSchemaMigrator.this.newLine();
                writer.writeCharacters(StringUtils.repeat(indentDepth + 1, '\t'));
                writer.writeStartElement("Members");
                NativeSchemaMigrator.this.newLine();
                // After normalization an array's element entries end in .0, and only members named
                // that way are written, so one entry stands for all indexes.
                if (isArray()) {
                    for (FieldNode member : this.members) {
                        if (member.fieldName.endsWith(".0")) {
                            member.writeField(writer, indentDepth + 2, metaPath);
                        }
                    }
                } else {
                    for (FieldNode member : this.members) {
                        member.writeField(writer, indentDepth + 2, metaPath);
                    }
                }
                writer.writeCharacters(StringUtils.repeat(indentDepth + 1, '\t'));
                writer.writeEndElement();
                NativeSchemaMigrator.this.newLine();
                writer.writeCharacters(StringUtils.repeat(indentDepth, '\t'));
                writer.writeEndElement();
            }
            NativeSchemaMigrator.this.newLine();
        }
    }

    NativeSchemaMigrator(XMLStreamReader reader, XMLStreamWriter writer, LogBuilder logBuilder) {
        super(reader, writer, logBuilder);
    }

    @Override // com.zalmeto.aperturedatastudio.jdbc.mongodb.migrate.MigrationBase
    protected String getFormatName() {
        return "native";
    }

    /**
     * Event codes are the XMLStreamConstants values: 1 start element, 2 end element, 4 characters
     * and 6 space. Characters and space are ignored, while comments, processing instructions and
     * other events are rejected through unexpectedEvent. The first start element is taken as
     * Native, and an end element or the document end flushes the writer.
     */
    @Override // com.zalmeto.aperturedatastudio.jdbc.mongodb.migrate.MigrationBase
    protected void writeBody() throws XMLStreamException {
        while (this.reader.hasNext()) {
            int event = this.reader.next();
            switch (event) {
                case 1:
                    logElement("Native");
                    writeNative();
                    break;
                case 2:
                case 8:
                    this.writer.flush();
                    return;
                case 3:
                case 5:
                case 7:
                default:
                    throw unexpectedEvent(event);
                case 4:
                case 6:
            }
        }
    }

    private void writeNative() throws XMLStreamException {
        this.writer.setDefaultNamespace("http://datadirect.com/cloud/native");
        this.writer.writeStartElement("http://datadirect.com/cloud/native", "Native");
        this.writer.writeNamespace("m", "http://datadirect.com/cloud/native/mongodb");
        // The output always carries these fixed version numbers, whatever the input version was.
        this.writer.writeAttribute("version", Integer.toString(12));
        this.writer.writeAttribute("nativeVersion", Integer.toString(3));
        newLine();
        while (this.reader.hasNext()) {
            int event = this.reader.next();
            switch (event) {
                case 1:
                    logElement("Packages");
                    writePackages();
                    break;
                case 2:
                    this.writer.writeEndElement();
                    newLine();
                    return;
                case 3:
                case 5:
                default:
                    throw unexpectedEvent(event);
                case 4:
                case 6:
            }
        }
    }

    private void writePackages() throws XMLStreamException {
        // Tab depth mirrors nesting: Native 0, Packages 1, Package 2, Object 3, Fields 4 and
        // top-level Field 5.
        indent(1);
        this.writer.writeStartElement("http://datadirect.com/cloud/native", "Packages");
        newLine();
        while (this.reader.hasNext()) {
            int event = this.reader.next();
            switch (event) {
                case 1:
                    logElement("Package");
                    writePackage();
                    break;
                case 2:
                    indent(1);
                    this.writer.writeEndElement();
                    newLine();
                    return;
                case 3:
                case 5:
                default:
                    throw unexpectedEvent(event);
                case 4:
                case 6:
            }
        }
    }

    private void writePackage() throws XMLStreamException {
        indent(2);
        this.writer.writeStartElement("http://datadirect.com/cloud/native", "Package");
        // The package name is copied as is, whereas object names below pass through
        // MetaPath.unescape.
        String name = getAttribute("name");
        this.writer.writeAttribute("name", name);
        newLine();
        if (this.logBuilder.isFineLoggable()) {
            this.logBuilder.startLogMessage().addLogPair("package", name).log(Level.FINE, "MongoDBMigrateNative2to3.doPackage");
        }
        while (this.reader.hasNext()) {
            int event = this.reader.next();
            switch (event) {
                case 1:
                    logElement("Object");
                    writeObject();
                    break;
                case 2:
                    indent(2);
                    this.writer.writeEndElement();
                    newLine();
                    return;
                case 3:
                case 5:
                default:
                    throw unexpectedEvent(event);
                case 4:
                case 6:
            }
        }
    }

    private void writeObject() throws XMLStreamException {
        indent(3);
        this.writer.writeStartElement("http://datadirect.com/cloud/native", "Object");
        String name = getAttribute("name");
        this.writer.writeAttribute("name", MetaPath.unescape(name));
        newLine();
        if (this.logBuilder.isFineLoggable()) {
            this.logBuilder.startLogMessage().addLogPair("object", name).log(Level.FINE, "MongoDBMigrateNative2to3.doObject");
        }
        while (this.reader.hasNext()) {
            int event = this.reader.next();
            switch (event) {
                case 1:
                    logElement("Fields");
                    writeFields();
                    break;
                case 2:
                    indent(3);
                    this.writer.writeEndElement();
                    newLine();
                    return;
                case 3:
                case 5:
                default:
                    throw unexpectedEvent(event);
                case 4:
                case 6:
            }
        }
    }

    private void writeFields() throws XMLStreamException {
        indent(4);
        this.writer.writeStartElement("http://datadirect.com/cloud/native", "Fields");
        newLine();
        // The insertion-ordered map keeps input order and serves as the parent lookup, while
        // topLevelFields holds the roots written at the end.
        Map<String, FieldNode> allFieldsMap = new LinkedHashMap<>();
        List<FieldNode> topLevelFields = new LinkedList<>();
        while (this.reader.hasNext()) {
            int event = this.reader.next();
            switch (event) {
                case 1:
                    logElement("Field");
                    FieldNode field = new FieldNode();
                    // A name already seen, such as another index of the same array element after
                    // normalization, is dropped, so the first occurrence wins.
                    if (!allFieldsMap.containsKey(field.fieldName)) {
                        allFieldsMap.put(field.fieldName, field);
                        if (field.parentFieldName == null) {
                            topLevelFields.add(field);
                            break;
                        } else {
                            // The parent must appear earlier in the same Fields element, because
                            // the lookup only sees fields already added.
                            FieldNode parent = allFieldsMap.get(field.parentFieldName);
                            parent.addMember(field);
                            break;
                        }
                    } else {
                        break;
                    }
                case 2:
                    // Field end tags are skipped. The first other end tag closes Fields, and by
                    // then the whole tree is known and can be written.
                    if (!"Field".equals(this.reader.getLocalName())) {
                        logElement("Fields");
                        for (FieldNode topLevelField : topLevelFields) {
                            topLevelField.writeField(this.writer, 5, "");
                        }
                        indent(4);
                        this.writer.writeEndElement();
                        newLine();
                        return;
                    }
                    break;
                case 3:
                case 5:
                default:
                    throw unexpectedEvent(event);
                case 4:
                case 6:
                    break;
            }
        }
    }

    /**
     * Folds each dotted numeric segment to 0, so items.12.price becomes items.0.price and items.3
     * becomes items.0; null passes through.
     */
    private String normalizeArrayIndexes(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        String normalizedName = fieldName.replaceAll("\\.[0-9]+", ".0");
        return fieldName.equals(normalizedName) ? fieldName : normalizedName;
    }
}

/*
 * Holds one column's mapping from a MetaPath to a mapped name, with its type id, length, scale,
 * key index and flag bits, and converts it to and from XML elements. fromXml reads an element of
 * the shape writeXml produces: the element name picks the flags, path or basePath plus tail gives
 * the location, and the type kind decides which size attributes apply. writeXml works from a
 * Column rather than from this class. It leaves out attributes that fromXml can rebuild, such as
 * rename, a zero scale and a default case.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeFactory;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ColumnMetadata extends ApiException {
    /**
     * Set to null by the int constructor; toString prints it as is.
     */
    MetaPath path;
    private int dataType;

    /**
     * fromXml fills this with precision for type kind 1, length for kind 2, and the type's own
     * precision otherwise.
     */
    private int length;
    // flag bits: 0x8000 jsonify, 0x4000 raw data, 0x10000 position, 0x1000 hierarchy
    private int flags = 0;
    private short scale;
    /**
     * Zero-based; -1 means the column is not a key.
     */
    private short keyIndex = -1;

    private ColumnMetadata(MetaPath path) {
        this.path = path;
    }

    /**
     * Leaves length, scale and flags at zero and keyIndex at -1.
     */
    public ColumnMetadata(int dataType) {
        this.path = null;
        this.dataType = dataType;
    }

    public int getDataType() {
        return dataType;
    }

    public int getLength() {
        return length;
    }

    public int getScale() {
        return scale;
    }

    public int getKeyIndex() {
        return keyIndex;
    }

    public boolean isJsonified() {
        // The mask covers both the 0x8000 and 0x4000 bits, so a column with both set is neither
        // jsonified nor raw data.
        return (flags & 0xC000) == 0x8000;
    }

    public boolean isRawData() {
        return (flags & 0xC000) == 0x4000;
    }

    /**
     * True for Hierarchy columns too, since fromXml sets 0x10000 alongside 0x1000 for them.
     */
    public boolean isPosition() {
        return (flags & 0x10000) != 0;
    }

    public boolean isHierarchy() {
        return (flags & 0x1000) != 0;
    }

    public int getFlags() {
        return flags;
    }

    public void clearFlag(int flag) {
        // Clears every bit set in flag and leaves the rest; setFlag below is its inverse.
        flags = flags & (~flag);
    }

    public void setFlag(int flag) {
        flags = flags | flag;
    }

    static ColumnMetadata fromXml(XMLStreamReader xmlStreamReader, TypeFactory<?> typeFactory, String basePath) {

        // A rename attribute, when present, wins over the name derived from the path.
        String name = xmlStreamReader.getAttributeValue(null, "rename");

        String fullPath = xmlStreamReader.getAttributeValue(null, "path");
        if (fullPath == null) {
            // The tail is appended to basePath as written; writeXml emits tail only when the path
            // starts with basePath.
            fullPath = basePath + xmlStreamReader.getAttributeValue(null, "tail");
        }

        if (name == null) {
            name = fullPath.substring(0, fullPath.length() - 2).toUpperCase();
        }

        MetaPath fullPathObj = MetaPath.parse(fullPath);

        ColumnMetadata metadata = new ColumnMetadata(fullPathObj);

        // Unescaped here because writeXml escapes the name before writing it.
        metadata.mapped = MetaPath.unescape(name);

        AbstractColumnType type = typeFactory.findByNameUpper(xmlStreamReader.getAttributeValue(null, "dataType"));
        metadata.dataType = type.getId();

        int keyIndex = getIntAttribute(xmlStreamReader, "key");
        // XML keys are 1-based and 0 or absent means no key; e.g. key=3 gives keyIndex 2, and
        // writeXml adds the 1 back.
        if (keyIndex > 0) {
            metadata.keyIndex = (short)(keyIndex - 1);
        }

        switch (type.getTypeKind()) {
        case 1:
            metadata.length = getIntAttribute(xmlStreamReader, "precision");
            metadata.scale = getShortAttribute(xmlStreamReader, "scale");
            break;
        case 2:
            metadata.length = getIntAttribute(xmlStreamReader, "length");

            // Scale is resolved in order: the case attribute (true gives 1, any other text 0),
            // then a scale attribute, then the type's own case sensitivity.
            short scale = -1;
            String charCase = xmlStreamReader.getAttributeValue(null, "case");
            if (charCase != null) {
                scale = "true".equals(charCase) ? (short)1 : (short)0;
            }
            if (scale == -1) {
                String scaleVal = xmlStreamReader.getAttributeValue(null, "scale");
                if (scaleVal != null) {
                    scale = Short.parseShort(scaleVal);
                }
            }
            if (scale == -1) {// Fall back to the case sensitivity of the type
                scale = (short)((type.isString() && type.isCaseSensitive()) ? 1 : 0);
            }
            metadata.scale = scale;

            break;
        default:
            // Other kinds take size and scale from the type itself and ignore any size attributes.
            metadata.length = typeFactory.findById(metadata.dataType).getPrecision();
            metadata.scale = (short)typeFactory.findById(metadata.dataType).getDefaultScale();
            break;
        }

        // The element name sets at most one flag group; Hierarchy sets both the position and
        // hierarchy bits.
        metadata.flags |= xmlStreamReader.getLocalName().equals("Jsonify") ? 0x8000 : 0;
        metadata.flags |= xmlStreamReader.getLocalName().equals("RawData") ? 0x4000 : 0;
        metadata.flags |= xmlStreamReader.getLocalName().equals("Position") ? 0x10000 : 0;
        metadata.flags |= xmlStreamReader.getLocalName().equals("Hierarchy") ? (0x10000 | 0x1000)
                : 0;

        return metadata;
    }

    private static int getIntAttribute(XMLStreamReader reader, String name) {
        String attributeValue = reader.getAttributeValue(null, name);
        // Missing or empty attributes read as 0; non-numeric text throws NumberFormatException.
        return (attributeValue == null || attributeValue.length() == 0) ? 0 : Integer.parseInt(attributeValue);
    }

    private static short getShortAttribute(XMLStreamReader reader, String name) {
        String attributeValue = reader.getAttributeValue(null, name);
        return (attributeValue == null || attributeValue.length() == 0) ? 0 : Short.parseShort(attributeValue);
    }

    static void writeXml(Column column, TypeFactory<?> factory, ConfigWriter cfg, String basePath)
            throws XMLStreamException {

        // The first matching test picks the element name, which fromXml turns back into flags.
        if (column.isVarChar()) {
            cfg.writeEmptyElement("Jsonify");
        }
        else if (column.isUdt()) {
            cfg.writeEmptyElement("RawData");
        }
        else if (column.isNullable2()) {
            cfg.writeEmptyElement(column.isIndexed() ? "Hierarchy" : "Position");
        }
        else {
            cfg.writeEmptyElement("Column");
        }

        String mapped = MetaPath.escape(column.name);

        String serializedPath = column.dataType.serialize();
        // write the path relative to the base path when it lies below it
        if (basePath != null && serializedPath.startsWith(basePath)) {
            cfg.writeAttribute("tail", serializedPath.substring(basePath.length()));
        }
        else {
            cfg.writeAttribute("path", serializedPath);
        }

        if (!serializedPath.toUpperCase().equals(mapped + "/*")) {
            cfg.writeAttribute("rename", mapped);
        }

        if (column.getIndex() >= 0) {
            // Stored zero-based but written one-based, so that 0 can mean no key on reading.
            cfg.writeIntAttribute("key", column.getIndex() + 1);
        }

        AbstractColumnType type = factory.findById(column.getSqlType());

        cfg.writeAttribute("dataType", type.getName());

        switch (type.getTypeKind()) {

        case 1:
            // Always write out precision for decimals
            cfg.writeIntAttribute("precision", column.getPrecision());
            // A zero scale is left out; fromXml reads a missing scale as 0.
            if (column.getScale() != 0) {
                cfg.writeIntAttribute("scale", column.getScale());
            }
            break;

        case 2:
            cfg.writeIntAttribute("length", column.getSize());

            if (type.isString()) {
                // only write the case when it differs from the type's default
                if (column.getTable().getCatalog().getDummyField(type.getName()).isCaseSensitive() != column
                        .isCaseSensitive()) {
                    cfg.writeAttribute("case", Boolean.toString(column.isCaseSensitive()));
                }
                break;
            }
            if (column.getScale() != 0) {
                cfg.writeIntAttribute("scale", column.getScale());
            }
            break;

        default:
            break;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[path=").append(path).append("][mapped=");
        MetaPath.escapeTo(builder, String.valueOf(mapped), true);
        builder.append(']');
        if (keyIndex >= 0) {
            builder.append("[key=").append(keyIndex).append(']');
        }
        // Size and scale are printed only for a non-negative type id.
        if (dataType >= 0) {
            builder.append("[type=").append(dataType).append("][size=").append(length).append("][scale=").append(scale)
                    .append(']');
        }

        if (isJsonified()) {
            builder.append("[JSONIFIED]");
        }
        if (isRawData()) {
            builder.append("[RAWDATA]");
        }
        if (isPosition()) {
            // Hierarchy columns also pass isPosition, so the hierarchy check chooses the label.
            builder.append(isHierarchy() ? "[HIERARCHY]" : "[POSITION]");
        }

        return builder.toString();
    }

}

/*
 * Holds one mapped column's metadata: source path, mapped name, native type id, length, scale,
 * primary-key ordinal and a set of mapping flags. It also converts column definitions between XML
 * elements and these objects. parseColumn reads the element the XMLStreamReader is positioned on,
 * and writeColumn emits the matching element from a ColumnMetadata2. The two must stay in step on
 * path or tail, rename, 1-based key, dataType and the size attributes the type's precision source
 * calls for. The element name itself carries the Jsonify, RawData, Position or Hierarchy flag.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ColumnMeta extends BaseMeta {
    MetaPath path;

    private int nativeTypeId;

    private int length;

    private int flags = 0;

    private short scale;

    /**
     * -1 means not part of the primary key; otherwise this is the 0-based position, one less than
     * the XML key attribute.
     */
    private short primaryKeyOrdinal = -1;

    private ColumnMeta(MetaPath paramMetaPath) {
        this.path = paramMetaPath;
    }

    public ColumnMeta(int paramInt) {
        this.path = null;

        this.nativeTypeId = paramInt;
    }

    public int getNativeTypeId() {
        return this.nativeTypeId;
    }

    public int getLength() {
        return this.length;
    }

    public int getScale() {
        return this.scale;
    }

    public int getPrimaryKeyOrdinal() {
        return this.primaryKeyOrdinal;
    }

    /**
     * Jsonify and RawData share the two bits of 0xC000 and are told apart by exact value, so a
     * flag word with both bits set counts as neither.
     */
    public boolean isJsonified() {
        return ((this.flags & 0xC000) == 32768);
    }

    public boolean isRawData() {
        return ((this.flags & 0xC000) == 16384);
    }

    public boolean isPosition() {
        return ((this.flags & 0x10000) != 0);
    }

    /**
     * Hierarchy elements set 0x11000, both this bit and the Position bit, so isPosition is also
     * true for them.
     */
    public boolean isHierarchy() {
        return ((this.flags & 0x1000) != 0);
    }

    public int getFlags() {
        return this.flags;
    }

    /**
     * XOR with all ones is bitwise NOT, so every bit set in the argument is cleared, e.g. clearing
     * 0x1000 from 0x11000 leaves 0x10000.
     */
    public void clearFlag(int paramInt) {
        this.flags &= paramInt ^ 0xFFFFFFFF;
    }

    public void setFlag(int paramInt) {
        this.flags |= paramInt;
    }

    /**
     * Expects the reader on a column element; the prefix argument is prepended to a tail attribute
     * when no full path is given.
     */
    static ColumnMeta parseColumn(XMLStreamReader paramXMLStreamReader, TypeFactory<?> paramTypeFactory, String paramString) {
        String str1 = paramXMLStreamReader.getAttributeValue(null, "rename");

        String str2 = paramXMLStreamReader.getAttributeValue(null, "path");

        if (str2 == null) {
            str2 = paramString + paramXMLStreamReader.getAttributeValue(null, "tail");
        }
        if (str1 == null) {
            str1 = str2.substring(0, str2.length() - 2).toUpperCase();
        }

        MetaPath metaPath = MetaPath.parse(str2);
        ColumnMeta columnMeta = new ColumnMeta(metaPath);

        columnMeta.mappedName = MetaPath.unescape(str1);

        BaseColumnType baseColumnType = paramTypeFactory.getTypeByExternalNativeName(paramXMLStreamReader.getAttributeValue(null, "dataType"));

        columnMeta.nativeTypeId = baseColumnType.getNativeTypeId();

        // key is 1-based in XML; 0 or absent leaves the ordinal at -1, e.g. key 3 stores 2.
        int i = parseIntAttribute(paramXMLStreamReader, "key");

        if (i > 0) {
            columnMeta.primaryKeyOrdinal = (short)(i - 1);
        }

        // The type's precision source picks the size attributes: 1 reads precision and scale, 2
        // reads length, and any other value copies JDBC precision and scale from the type factory.
        switch (baseColumnType.getPrecisionSource()) {
            case 1:
                columnMeta.length = parseIntAttribute(paramXMLStreamReader, "precision");

                columnMeta.scale = parseShortAttribute(paramXMLStreamReader, "scale");

                break;

            case 2:
                columnMeta.length = parseIntAttribute(paramXMLStreamReader, "length");

                String str = paramXMLStreamReader.getAttributeValue(null, "case");

                // For string types the scale slot holds the case sensitivity flag
                short s = -1;

                // Any case value other than exactly true gives 0; an explicit scale counts only
                // when case is absent, and failing both, the type's own case sensitivity decides
                // for string types.
                if (str != null) {
                    s = "true".equals(str) ? (short)1 : 0;
                }

                if (s == -1) {
                    String str3 = paramXMLStreamReader.getAttributeValue(null, "scale");

                    if (str3 != null) {
                        s = Short.parseShort(str3);
                    }
                }

                if (s == -1) {
                    s = (baseColumnType.isString() && baseColumnType.isCaseSensitive().booleanValue()) ? (short)1 : 0;
                }

                columnMeta.scale = s;

                break;

            default:
                columnMeta.length = paramTypeFactory.getType(columnMeta.nativeTypeId).getJDBCPrecision();

                columnMeta.scale = (short)paramTypeFactory.getType(columnMeta.nativeTypeId).getJDBCScale();

                break;
        }

        // The element's local name sets the flags, so a plain Column element leaves them at 0.
        columnMeta.flags |= paramXMLStreamReader.getLocalName().equals("Jsonify") ? 32768 : 0;

        columnMeta.flags |= paramXMLStreamReader.getLocalName().equals("RawData") ? 16384 : 0;

        columnMeta.flags |= paramXMLStreamReader.getLocalName().equals("Position") ? 65536 : 0;

        columnMeta.flags |= paramXMLStreamReader.getLocalName().equals("Hierarchy") ? 69632 : 0;

        return columnMeta;
    }

    /**
     * Absent or empty attributes give 0; any other non-numeric text throws NumberFormatException.
     */
    private static int parseIntAttribute(XMLStreamReader paramXMLStreamReader, String paramString) {
        String str = paramXMLStreamReader.getAttributeValue(null, paramString);

        if (str == null || str.length() == 0) {
            return 0;
        }

        return Integer.parseInt(str);
    }

    private static short parseShortAttribute(XMLStreamReader paramXMLStreamReader, String paramString) {
        String str = paramXMLStreamReader.getAttributeValue(null, paramString);

        if (str == null || str.length() == 0) {
            return 0;
        }

        return Short.parseShort(str);
    }

    /**
     * Mirror of parseColumn: the flags pick the element name, and a flattened column is written as
     * Hierarchy when it is an external id and as Position otherwise.
     */
    static void writeColumn(ColumnMetadata2 paramColumnMetadata2, TypeFactory<?> paramTypeFactory, ConfigWriter paramConfigWriter, String paramString) throws XMLStreamException {
        if (paramColumnMetadata2.isJsonified()) {
            paramConfigWriter.writeEmptyElement("Jsonify");
        } else if (paramColumnMetadata2.isRawData()) {
            paramConfigWriter.writeEmptyElement("RawData");
        } else if (paramColumnMetadata2.isFlattened()) {
            paramConfigWriter.writeEmptyElement(paramColumnMetadata2.isExternalId() ? "Hierarchy" : "Position");
        } else {
            paramConfigWriter.writeEmptyElement("Column");
        }

        String str = MetaPath.escape(paramColumnMetadata2.name);

        String str1 = paramColumnMetadata2.path.toUnquotedString();

        if (paramString != null && str1.startsWith(paramString)) {
            paramConfigWriter.writeAttribute("tail", str1.substring(paramString.length()));
        } else {
            paramConfigWriter.writeAttribute("path", str1);
        }

        if (!str1.toUpperCase().equals(str + "/*")) {
            paramConfigWriter.writeAttribute("rename", str);
        }

        if (paramColumnMetadata2.getPrimaryKeyOrdinal() >= 0) {
            paramConfigWriter.writeIntAttribute("key", paramColumnMetadata2.getPrimaryKeyOrdinal() + 1);
        }

        BaseColumnType baseColumnType = paramTypeFactory.getType(paramColumnMetadata2.getNativeTypeId());

        paramConfigWriter.writeAttribute("dataType", baseColumnType.getExternalNativeName());

        switch (baseColumnType.getPrecisionSource()) {
            case 1:
                paramConfigWriter.writeIntAttribute("precision", paramColumnMetadata2.getPrecision());

                // A zero scale is omitted because parseColumn reads an absent scale as 0.
                if (paramColumnMetadata2.getScale() != 0) {
                    paramConfigWriter.writeIntAttribute("scale", paramColumnMetadata2.getScale());
                }

                break;

            case 2:
                paramConfigWriter.writeIntAttribute("length", paramColumnMetadata2.getLength());

                // String types write case only when it differs from the owning table's dummy field
                // of the same native name, then break so that no scale is written for them.
                if (baseColumnType.isString()) {
                    if (paramColumnMetadata2
                            .getOwningTable()
                            .getMetaNative()
                            .getDummyField(baseColumnType.getExternalNativeName())
                            .isCaseSensitive()

                            != paramColumnMetadata2.isCaseSensitive()) {
                        paramConfigWriter.writeAttribute("case", Boolean.toString(paramColumnMetadata2.isCaseSensitive()));
                    }

                    break;
                }

                if (paramColumnMetadata2.getScale() != 0) {
                    paramConfigWriter.writeIntAttribute("scale", paramColumnMetadata2.getScale());
                }

                break;
        }
    }

    /**
     * Debug form such as [path=...][mapped=...]; type, size and scale appear only for a
     * non-negative type id, and the key only when an ordinal is set.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("[path=").append(String.valueOf(this.path)).append("]");

        stringBuilder.append("[mapped=");

        MetaPath.escapeInto(stringBuilder, this.mappedName, true);

        stringBuilder.append(']');

        if (this.primaryKeyOrdinal >= 0) {
            stringBuilder.append("[key=").append(this.primaryKeyOrdinal).append(']');
        }

        if (this.nativeTypeId >= 0) {
            stringBuilder.append("[type=").append(this.nativeTypeId).append(']');

            stringBuilder.append("[size=").append(this.length).append(']');

            stringBuilder.append("[scale=").append(this.scale).append(']');
        }

        if (isJsonified())
            stringBuilder.append("[JSONIFIED]");

        if (isRawData())
            stringBuilder.append("[RAWDATA]");

        if (isPosition())

            stringBuilder.append(isHierarchy() ? "[HIERARCHY]" : "[POSITION]");

        return stringBuilder.toString();
    }
}

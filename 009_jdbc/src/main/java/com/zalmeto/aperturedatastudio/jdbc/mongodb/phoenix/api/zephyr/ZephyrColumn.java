package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractColumn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.BaseColumnType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.TypeFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr.type.AbstractTypeConverter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A column of a Zephyr table, built from a compact definition string or from persisted metadata.
 */
public class ZephyrColumn extends NativeMetaField {

    // [parameter=]path,type[(length[.scale])][,flags[,label]][,key=value...]
    static final Pattern DEFINITION_PATTERN = Pattern.compile(
            "(?:([^=,]+)(?:=))?([^,]*),([^,(]+)(?:\\((\\d+|MAX)(?:\\.(\\d+))?\\))?(?:,([^,]*)(?:(?:,)([^,]+))?)?((?:,[^=]+=[^,]+)*)");

    private String valuePath;
    private String parameter;
    private String csvHeader;
    private boolean mandatory;
    private boolean rowId;

    /** A field read back from persisted metadata; the key is the external native type name. */
    public ZephyrColumn(MetaItem parent, String nativeTypeName) {
        super(parent, nativeTypeName);
    }

    /** A copy of source under another object. */
    protected ZephyrColumn(NativeMetaObject newParent, ZephyrColumn source) {
        super(newParent, source);
        this.path = source.path;
        this.valuePath = source.valuePath;
        this.parameter = source.parameter;
        this.csvHeader = source.csvHeader;
        this.mandatory = source.mandatory;
        this.rowId = source.rowId;
    }

    /**
     * Creates a column from its definition. Flags are single letters: b body content, c generated,
     * d delete flag, e echoed, g errors ignorable, h HTTP header, m mandatory, n not nullable,
     * p primary key, r/o read-only (o still insertable), s not filterable, t last updated, w row id.
     */
    public ZephyrColumn(ZephyrNativeMetaObject table, String name, String definition) {
        super(table, resolveTypeName(table.getFactory().getTypeFactory(), definition));
        Matcher matcher = DEFINITION_PATTERN.matcher(definition.trim());
        if (!matcher.matches()) {
            throw new RuntimeException("Internal error in metadata definition for \"" + table.getName() + '.' + name + '=' + definition + '"');
        }
        setName(name);
        // The meta path "name/*", the default that persisted metadata gives a field too.
        path = MetaPath.parse(name + "/*");
        parameter = matcher.group(1) == null ? null : matcher.group(1).trim();
        String p = matcher.group(2).trim();
        // An empty path defaults to the column name.
        valuePath = p.length() == 0 ? name : p;
        setFormatting(getNativeType().getFormatting());

        String flags = matcher.group(6) == null ? "" : matcher.group(6).trim();
        setFromHttpContent(flags.contains("b"));
        setGenerated(flags.contains("c"));
        setDeleteFlag(flags.contains("d"));
        setEchoed(flags.contains("e"));
        setErrorIgnorable(flags.contains("g"));
        setFromHttpHeader(flags.contains("h"));
        mandatory = flags.contains("m");
        setNullable(!flags.contains("n"));
        setPrimaryKeyOrdinal(flags.contains("p") ? 0 : -1);
        // Generated columns are never written; read-only ones ("r", or "o" for updates) neither.
        setUpdateable(!flags.contains("r") && !isGenerated() && !flags.contains("o") && table.canUpdate());
        setCreateable(!flags.contains("r") && !isGenerated() && table.canInsert());
        filterMask = flags.contains("s") ? 0 : 0x3FF;
        setLastUpdated(flags.contains("t"));
        rowId = flags.contains("w");

        // A back-quoted value is the CSV header name, anything else is the label.
        String label = matcher.group(7) == null ? null : matcher.group(7).trim();
        if (label != null && label.length() > 2 && label.charAt(0) == '`' && label.charAt(label.length() - 1) == '`') {
            csvHeader = label.substring(1, label.length() - 1);
        } else {
            setLabel(label);
        }

        String length = matcher.group(4);
        if (length != null) {
            // MAX wins over any scale; the native type decides whether the size applies.
            long size = length.equalsIgnoreCase("MAX") ? 16777215L : Long.parseLong(length);
            int newScale = matcher.group(5) == null || length.equalsIgnoreCase("MAX") ? getNativeType().getJDBCScale()
                    : Integer.parseInt(matcher.group(5));
            alterType(getNativeTypeName(), size, newScale);
        }
    }

    private static String resolveTypeName(TypeFactory<?> typeFactory, String definition) {
        Matcher matcher = DEFINITION_PATTERN.matcher(definition.trim());
        BaseColumnType type = matcher.matches() ? typeFactory.getTypeByExternalNativeName(matcher.group(3).trim()) : null;
        // Unknown types fall back to the factory's default string type.
        return (type == null ? typeFactory.getDefaultString(null) : type).getExternalNativeName();
    }

    @Override
    protected NativeMetaField copyOf(Map<AbstractColumn, String> translations, boolean needAll, MetaPath newFieldPath) {
        return (NativeMetaField) copyOfImpl(new ZephyrColumn((NativeMetaObject) this.ownerObject, this), translations, needAll, newFieldPath);
    }

    /** The same definition, including path, parameter and CSV header; another field class never is. */
    @Override
    public boolean isSame(MetaField other) {
        if (!(other instanceof ZephyrColumn) || !super.isSame(other)) {
            return false;
        }
        ZephyrColumn o = (ZephyrColumn) other;
        return Objects.equals(valuePath, o.valuePath) && Objects.equals(parameter, o.parameter) && Objects.equals(csvHeader, o.csvHeader)
                && mandatory == o.mandatory && rowId == o.rowId;
    }

    @Override
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
        writeZephyrAttribute(writer, "exportName", csvHeader);
        writeZephyrAttribute(writer, "path", valuePath);
        writeZephyrAttribute(writer, "parameter", parameter);
        writer.writeAttribute(AbstractNativeAdapter.zephyrNamespacePrefix, AbstractNativeAdapter.zephyrNamespaceUri, "mandatory", Boolean.toString(mandatory));
        writer.writeAttribute(AbstractNativeAdapter.zephyrNamespacePrefix, AbstractNativeAdapter.zephyrNamespaceUri, "rowid", Boolean.toString(rowId));
        writer.writeAttribute(AbstractNativeAdapter.zephyrNamespacePrefix, AbstractNativeAdapter.zephyrNamespaceUri, "content", Boolean.toString(fromHttpContent()));
        writer.writeAttribute(AbstractNativeAdapter.zephyrNamespacePrefix, AbstractNativeAdapter.zephyrNamespaceUri, "header", Boolean.toString(fromHttpHeader()));
        writer.writeAttribute(AbstractNativeAdapter.zephyrNamespacePrefix, AbstractNativeAdapter.zephyrNamespaceUri, "ignorance", Boolean.toString(canIgnoreError()));
        super.persistNativeAttributes(writer);
    }

    @Override
    protected void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
        String ns = AbstractNativeAdapter.zephyrNamespaceUri;
        csvHeader = reader.getAttributeValue(ns, "exportName");
        valuePath = reader.getAttributeValue(ns, "path");
        parameter = reader.getAttributeValue(ns, "parameter");
        mandatory = getAttributeValue(reader, ns, "mandatory", false);
        rowId = getAttributeValue(reader, ns, "rowid", false);
        setFromHttpContent(getAttributeValue(reader, ns, "content", false));
        setFromHttpHeader(getAttributeValue(reader, ns, "header", false));
        setErrorIgnorable(getAttributeValue(reader, ns, "ignorance", false));
        super.parseNativeAttributes(reader);
    }

    private static void writeZephyrAttribute(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
        // Null or empty strings are not written, so an empty value reads back as null.
        if (value != null && !value.isEmpty()) {
            writer.writeAttribute(AbstractNativeAdapter.zephyrNamespacePrefix, AbstractNativeAdapter.zephyrNamespaceUri, name, value);
        }
    }

    /** The converter of the column's native type. */
    public AbstractTypeConverter getConverter() {
        return (AbstractTypeConverter) getNativeType().getAccessor();
    }

    /** The engine type of the column's values. */
    public SqlTypes getHSqlType() {
        return getNativeType().typeInfo;
    }

    /** The value as text for a request URI; null gives the text "null". */
    @SuppressWarnings("unchecked")
    public String formatValue(Object data, RestSession session) throws PhoenixException {
        return data == null ? "null" : getConverter().convertToQuery(data, this, session).toString();
    }

    /** Values of long-data types are read relative to the row id of the same row. */
    public boolean hasNanosValue() {
        return getNativeType().isLongData();
    }

    public String getPath() {
        return valuePath;
    }

    /** The request parameter of the column as "name" or "name=format". */
    public String getParameterSpec() {
        return parameter;
    }

    /** The name of the request parameter the column's path goes into, or null for none. */
    public String getGroupName() {
        return parameter == null ? null : parameter.indexOf('=') < 0 ? parameter : parameter.substring(0, parameter.indexOf('='));
    }

    /** The CSV header of the column, or null to use its label or name. */
    public String getCsvHeader() {
        return csvHeader;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isRowId() {
        return rowId;
    }
}

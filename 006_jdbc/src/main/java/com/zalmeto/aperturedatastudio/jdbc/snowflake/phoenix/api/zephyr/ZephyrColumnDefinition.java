/*
 * Models one column of a native table, built in one of three ways: by parsing a compact definition
 * string with DEFINITION_PATTERN, from persisted XML metadata through the parent-node constructor
 * plus parseNativeAttributes, or as a copy of another column. The definition constructor resolves
 * the type name first because the superclass constructor needs it. It then turns each flag letter
 * into a column property, splits the trailing text into a label or an export name, applies any
 * declared size, and collects extra key=value pairs. parseNativeAttributes and
 * persistNativeAttributes use the same namespaced attribute names, so a column written out can be
 * read back.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeTable;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.BaseMetadata;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetadataNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AbstractColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.AbstractValueConverter;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A column of a Zephyr table, built either from a compact definition string or from persisted metadata.
 */
public class ZephyrColumnDefinition extends NativeColumn {

	/**
	 * The raw definition string this column was parsed from; it stays null for columns built from
	 * metadata.
	 */
	private String definition;

	/**
	 * Set only when the definition's last field is wrapped in back quotes, and stored without
	 * them.
	 */
	private String exportName;

	/**
	 * The column's path, which falls back to the column name when the definition leaves it empty.
	 */
	private String path;
    private String parameter;
    /**
     * Extra key=value pairs kept in insertion order; null when read from XML without them, an
     * empty map when parsed from a definition without them.
     */
    private Map<String, String> extendedAttributes;

    // [parameter=]path,type[(length[.scale])][,flags[,label]][,key=value...]
    static final Pattern DEFINITION_PATTERN = Pattern.compile(
            "(?:([^=,]+)(?:=))?([^,]*),([^,(]+)(?:\\((\\d+|MAX)(?:\\.(\\d+))?\\))?(?:,([^,]*)(?:(?:,)([^,]+))?)?((?:,[^=]+=[^,]+)*)");



	protected ZephyrColumnDefinition(Table table, String name) {
        super(table, name);
        ZephyrTypeFactory typeFactory = (ZephyrTypeFactory) factory.getTypeFactory();
        // The column name itself is used as the type name here.
        ColumnTypeInfo ctypeInfo = (ColumnTypeInfo) typeFactory.findByNameUpper(name);
        // Unknown types fall back to the factory's default type
        type = ctypeInfo == null ? typeFactory.getDefaultStringType(null) : ctypeInfo;
        hsqlType = type.getHsqlType();
        extendedAttributes = null;
        setOrdered(table.isCanInsert());
        setReadOnly(table.isCanUpdate());
    }

	public ZephyrColumnDefinition(MetadataNode parent, String name) {
	    super(parent, name);
        ZephyrTypeFactory typeFactory = (ZephyrTypeFactory) factory.getTypeFactory();
        // nativeType is an inherited field, read only after the superclass constructor has run.
        ColumnTypeInfo ctypeInfo = (ColumnTypeInfo) typeFactory.findByNameUpper(nativeType);
        // Unknown types fall back to the factory's default type
        type = ctypeInfo == null ? typeFactory.getDefaultStringType(null) : ctypeInfo;
        hsqlType = type.getHsqlType();
        extendedAttributes = null;
        setOrdered(parent.getRoot().isCanInsert());
        setReadOnly(parent.getRoot().isCanUpdate());
    }

    /**
     * Copies this class's own fields; the extended-attribute map is copied into a new map so later
     * edits to either column do not affect the other, and a null map stays null.
     */
    public ZephyrColumnDefinition(NativeTable table, ZephyrColumnDefinition source) {
        super(table, source);
        this.definition = source.definition;
        this.exportName = source.exportName;
        this.type = source.type;

        this.path = source.path;
        this.parameter = source.parameter;
        if (source.extendedAttributes != null) {
		    this.extendedAttributes = new LinkedHashMap<String, String>(source.extendedAttributes);
        }

        // hsqlType is recomputed from the shared type rather than copied.
        hsqlType = type.getHsqlType();
    }

    /**
     * Both copyWithSize and duplicateAtIndex route through here, so copies keep the export name,
     * path, parameter and extended attributes.
     */
    protected ZephyrColumnDefinition withAttributes(Map<BaseMetadata, String> dependencies, boolean autoLink, int hsqlOrdinal) {
        return (ZephyrColumnDefinition) copyWithOrdinal(new ZephyrColumnDefinition((NativeTable) table, this), dependencies, autoLink, hsqlOrdinal);
    }

    /**
     * Creates a column from its definition string, extracting the different pieces of the definition.
     *
     * @param table the table owning the column
     * @param name the column name
     * @param definition the column definition
     */
    public ZephyrColumnDefinition(Table table, String name, String definition) {
        // The type name is needed before super can run, so resolveTypeName parses the definition
        // once more in a static helper; on a mismatch it passes null and the check below throws.
        super(table, resolveTypeName((ZephyrTypeFactory) table.getFactory().getTypeFactory(), definition));
        this.definition = definition;
        Matcher matcher = DEFINITION_PATTERN.matcher(definition.trim());

        if (!matcher.matches()) {
            // The message includes table, column and the full definition so a bad entry can be
            // located.
            throw new RuntimeException("Internal error in metadata definition for \"" + table.getName() + '.' + name + '=' + definition + '\"');
        }

        // The superclass received the resolved type name, so the real column name is set here.
        setName(name);
        parameter = matcher.group(1) == null ? null : matcher.group(1).trim();
        String path = matcher.group(2).trim();
        // Example: definition ",VARCHAR" for column "city" gives path "city".
        this.path = path.length() == 0 ? name : path;

        ZephyrTypeFactory typeFactory = (ZephyrTypeFactory) factory.getTypeFactory();
        // Exact-name lookup, unlike the upper-casing lookup the other constructors use.
        ColumnTypeInfo typeInfo = (ColumnTypeInfo) typeFactory.findByName(matcher.group(3).trim());

        if (typeInfo == null) {
            typeInfo = (ColumnTypeInfo) typeFactory.getDefaultStringType(null);
        }

        setFormatting(typeInfo.getFormatting());

        // Each flag letter is tested on its own, so order and repeats do not matter, and a missing
        // flags field leaves every flag at its default.
        String flags = "";

        if (matcher.group(6) != null) {
            flags = matcher.group(6).trim();
        }

        setFlag25(flags.contains("b"));

        setKey(flags.contains("c"));

        setFlag24(flags.contains("d"));

        setUnbounded(flags.contains("e"));

        setFlag26(flags.contains("h"));

        setFlag27(flags.contains("g"));

        setWide(flags.contains("m"));

        setNullable(!flags.contains("n"));

        position = flags.contains("p") ? 0 : -1;

        // A key column (flag c) or flag r makes both readOnly and ordered false; for example,
        // empty flags on a table that can update and insert make both true.
        setReadOnly(!flags.contains("r") && !isKey() && !flags.contains("o") && table.isCanUpdate());
        setOrdered(!flags.contains("r") && !isKey() && table.isCanInsert());

        // Flag s clears the filter mask to 0; otherwise all ten low bits (1023) are set.
        filterMask = flags.contains("s") ? 0 : 1023;

        setTimestamp(flags.contains("t"));

        setHidden(flags.contains("u"));

        setRowId(flags.contains("w"));

        String exportName;

        if (matcher.group(7) != null) {
            exportName = matcher.group(7).trim();
        } else {
            exportName = null;
        }

        // A back-quoted value is the export name, anything else is the label
        if (exportName != null && exportName.length() > 2 && exportName.charAt(0) == '`' && exportName.charAt(exportName.length() - 1) == '`') {
            this.exportName = exportName.substring(1, exportName.length() - 1);
        } else {
            label = exportName;
            this.exportName = null;
        }

        String length = null;
        String scale = null;

        if (matcher.group(4) != null) {
            length = matcher.group(4).trim();
        }

        if (matcher.group(5) != null) {
            scale = matcher.group(5).trim();
        }

        // The type's own size values stay unless a length is declared and the type kind is not 3.
        int newLength = typeInfo.getLength(), newPrecision = typeInfo.getPrecision(), newScale = typeInfo.getScale();

        if (length != null && typeInfo.getKind() != 3) {

            int nativeLength = 0;

            // MAX maps to 16777215; any declared scale is then ignored.
            if (length.toUpperCase().equals("MAX")) {
                nativeLength = 16777215;
            } else if (StringUtils.isEmpty(scale)) {
                // Only the size is given
                nativeLength = Integer.parseInt(length);
            } else { // Size.Scale
                nativeLength = Integer.parseInt(length);
                newScale = Integer.parseInt(scale);
            }

            // Kind 2 takes the size as both length and precision; other kinds take it as precision
            // only. For example, "(10.2)" on another kind gives precision 10 and scale 2, and the
            // length keeps the type's default.
            if (typeInfo.getKind() == 2) {
                // The size is both the length and the precision
                newLength = nativeLength;
                newPrecision = nativeLength;

            } else {

                newPrecision = nativeLength;
            }
        }

        this.length = newLength;
        this.precision = newPrecision;
        this.scale = newScale;

        // The type is rebuilt with the resolved precision and scale so the column's type carries
        // the declared size.
        type = typeFactory.copyType(
                typeInfo.getBaseType(), typeInfo.getBaseType(), (long) precision, this.scale, typeInfo.getProfile());

        hsqlType = type.getHsqlType();

        // Group 8 always takes part in a match, so this yields a map, empty when no extras were
        // given.
        extendedAttributes = parseExtendedAttributes(matcher.group(8));
	}

    public ColumnTypeInfo getTypeInfo() {
        return (ColumnTypeInfo) type;
    }

    public boolean isArray() {
        return type.isArray();
    }

    /**
     * Returns the native name of the matched type, or of the default string type for unknown
     * names, and null when the definition does not match.
     */
    private static String resolveTypeName(ZephyrTypeFactory typeFactory, String definition) {

        Matcher matcher = DEFINITION_PATTERN.matcher(definition.trim());

        if (!matcher.matches()) {
            return null;
        }

        ColumnTypeInfo typeInfo = (ColumnTypeInfo) typeFactory.findByName(matcher.group(3).trim());

        return typeInfo == null ? ((ColumnTypeInfo) typeFactory.getDefaultStringType(null)).getNativeName() : typeInfo.getNativeName();
    }

    /**
     * Returns null for a null or empty map; otherwise joins entries in map order, e.g. {unit=usd,
     * fmt=x} gives "unit=usd,fmt=x".
     */
    private String serializeAttributes(Map<String, String> map) {
        if (map == null || map.size() == 0) return null;

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }

        return sb.toString();
    }

    /**
     * Example: ",unit=usd,bad" splits into "", "unit=usd" and "bad"; only unit=usd has exactly one
     * '=', so the other two are skipped. A repeated key keeps its last value, and null input
     * returns null.
     */
    private Map<String, String> parseExtendedAttributes(String text) {
        if (text == null) return null;
        String[] pairs = text.trim().split(",");
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String entry : pairs) {
            entry = entry.trim();
            String tokens[] = entry.split("=");
            if (tokens.length != 2) continue;
            map.put(tokens[0], tokens[1]);
        }
        return map;
    }

    @Override
	protected void parseNativeAttributes(XMLStreamReader reader) throws XMLStreamException {
        exportName = reader.getAttributeValue("http://driver.example/cloud/native/zephyr", "exportName");
        path = reader.getAttributeValue("http://driver.example/cloud/native/zephyr", "path");
        parameter = reader.getAttributeValue("http://driver.example/cloud/native/zephyr", "parameter");
        // These XML names feed the same setters as the definition flags: mandatory sets wide (m),
        // content flag25 (b), header flag26 (h), ignorance flag27 (g).
        setWide(getAttributeValue(reader, "http://driver.example/cloud/native/zephyr", "mandatory", false));
        setFlag25(getAttributeValue(reader, "http://driver.example/cloud/native/zephyr", "content", false));
        setFlag26(getAttributeValue(reader, "http://driver.example/cloud/native/zephyr", "header", false));
        setFlag27(getAttributeValue(reader, "http://driver.example/cloud/native/zephyr", "ignorance", false));
        extendedAttributes = parseExtendedAttributes(reader.getAttributeValue("http://driver.example/cloud/native/zephyr", "extendedAttributes"));
		super.parseNativeAttributes(reader);

        // Character columns without a stored length take it from the type's precision
        int type = this.type.getSqlType();

        // This runs after super.parseNativeAttributes so it sees the length that call leaves; for
        // example, a VARCHAR type of precision 255 with stored length 0 gets length 255.
        if (this.length == 0 && (type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR)) {
            this.length = this.type.getPrecision();
        }
	}

	@Override
	protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
	    // Null or empty strings are not written at all, and an empty attribute map serializes to
	    // null, so it is omitted as well.
	    writeStringAttribute2(writer, "exportName", exportName);
        writeStringAttribute2(writer, "path", path);
        writeStringAttribute2(writer, "parameter", parameter);
        // Booleans are always written as explicit true or false.
        writeBooleanAttribute(writer, "mandatory", isWide());
        writeBooleanAttribute(writer, "content", isFlag25());
        writeBooleanAttribute(writer, "header", isFlag26());
        writeBooleanAttribute(writer, "ignorance", isFlag27());
        writeStringAttribute2(writer, "extendedAttributes", serializeAttributes(extendedAttributes));
        super.persistNativeAttributes(writer);
	}

    private void writeStringAttribute2(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
        if (!StringUtils.isEmpty(value)) {
            writer.writeAttribute("z", "http://driver.example/cloud/native/zephyr", name, value);
        }
    }

    private void writeBooleanAttribute(XMLStreamWriter writer, String name, boolean value) throws XMLStreamException {
        writer.writeAttribute("z", "http://driver.example/cloud/native/zephyr", name, value? "true" : "false");
    }

    @Override
    public boolean isEquivalent(NativeField other) {
        // Only columns of this class can match; extended attributes are compared in serialized
        // form, so a null map equals an empty one, but a different entry order makes them differ.
        if (other instanceof ZephyrColumnDefinition) {
            ZephyrColumnDefinition o = (ZephyrColumnDefinition) other;
            return super.isEquivalent(other) &&
                    areEqual(exportName, o.exportName) &&
                    areEqual(path, o.path) &&
                    areEqual(parameter, o.parameter) &&
                    areEqual(serializeAttributes(extendedAttributes), serializeAttributes(o.extendedAttributes));
        }
        return false;
    }

    public AbstractValueConverter getTypeHandler() {
        return (AbstractValueConverter<?>) type.getConverter();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
	public String formatValue(Object data, AbstractPhoenixSession session) throws PhoenixException {
        // A null value is shown as the literal text "null" without reaching the converter.
        if (data == null) return "null";
		return ((AbstractValueConverter) type.getConverter()).getDisplayString(data, this, session).toString();
    }

    public String getExportName() {
        return exportName;
    }

    boolean isNativeFlag() {
        // Delegates to the type's isLarge.
        return ((ColumnTypeInfo) type).isLarge();
    }

    String getNativeDefault() {
        // Always null.
        return null;
    }

    public String getPath() {
        return path;
    }

    public String getParameter() {
        return parameter;
    }

    @Override
    public String toString() {
        return name + " " + type;
    }

    public String getDefinition() {
        return definition;
    }

    public Map<String, String> getExtendedAttributes() {
        return extendedAttributes;
    }

    public String getExtendedAttribute(String name) {
        // Null-safe: returns null when no extended attributes exist.
        return extendedAttributes == null? null : extendedAttributes.get(name);
    }

    @Override
    public AbstractColumnType getType() {
        return getTypeInfo();
    }

    @Override
    protected NativeColumn copyWithSize(Map dependencies, boolean autoLink, int hsqlOrdinal) {
        return withAttributes(dependencies, autoLink, hsqlOrdinal);
    }

    @Override
    protected MetaNode duplicateAtIndex(Map dependencies, boolean isAttribute, int hsqlOrdinal) {
        return withAttributes(dependencies, isAttribute, hsqlOrdinal);
    }

    static class LabelledValue {
        String value;
        String label;
    }
}

package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.AbstractColumn;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnDefinition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMeta;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.ComplexNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.CopyContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldNode;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.FieldPath;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.Identifier;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.RootType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.metadata.TableDefinition;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.BaseType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeInfo;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.convert.ValueConverter;

import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A scalar column of a table: its name and label, its type and size, its place in the table's key,
 * the flags a table definition sets on it and the placeholders that bind it to request paths.
 */
public class Column extends AbstractColumn implements ColumnMeta, ColumnDefinition, FieldNode, ColumnMetadata
{
    /** Flag: the column is referenced by a request path placeholder (a key or link column). */
    public static final int FLAG_LINKED = 0x1;
    /** Flag: the column identifies a row on its own. */
    public static final int FLAG_IDENTITY = 0x40;

    /** Operator codes of the filters a column can take, and the operator-mask bit of each. */
    private static final int[] OPERATORS = { 21, 26, 22, 23, 25, 24, 30 };
    private static final String[] OPERATOR_NAMES = { "eq", "ne", "ge", "gt", "le", "lt", "in" };
    private static final int[] OPERATOR_BITS = { 1, 2, 4, 8, 0x10, 0x20, 0x80 };

    protected int _flags;
    protected String defaultValue;
    /** The filter operators (OPERATOR_BITS) the column accepts. */
    protected int operatorMask;
    protected QueryMetadata parentTable;
    /** The table or complex field the column is defined in, or null. */
    protected TableDefinition parentNode;
    protected TypeInfo sqlType;
    protected long length;
    protected int numericScale;
    protected int displaySize;
    /** The session the column was last prepared for. */
    protected Request connectionOptions;
    protected FieldPath path;

    private String typeName;
    private Integer definedLength;
    private Integer definedPrecision;
    private Integer definedScale;
    private int position = -1;
    private int keyIndex = -1;
    private boolean nullable = true;
    private boolean required;
    private boolean unique;
    private boolean identity;
    private boolean primaryKey;
    private boolean insertable = true;
    private boolean updatable = true;
    private boolean readOnly;
    private boolean hidden;
    private boolean virtual;
    private boolean constant;
    private boolean mandatory;
    private boolean header;
    private boolean filtered;
    private boolean parameterOnly;
    private String format;
    private String pattern;
    private String description;
    private String remark;
    private Pattern extractPattern;
    private String placeholderValue;
    private String placeholderFormat;
    private Object source;
    private Object attributes;
    private final Map<String, String> placeholders = new HashMap<>();
    /** Which generated value the column carries: none, the row number, the page offset or the position. */
    private int marker;

    public static final int MARKER_ROW = 1;
    public static final int MARKER_OFFSET = 2;
    public static final int MARKER_POSITION = 3;

    public Column(String name, FieldPath path)
    {
        super(name);
        this.path = path;
    }

    /** A new, unnamed column of the named type in parent. */
    public Column(TableDefinition parent, String typeName)
    {
        super("");
        this.parentNode = parent;
        this.parentTable = parent.getTable();
        setType(typeName, 0, 0);
    }

    /** A column named name of the named type, length and scale in parent. */
    public Column(TableDefinition parent, String name, String typeName, long length, int scale)
    {
        super(name);
        this.parentNode = parent;
        this.parentTable = parent.getTable();
        this.sqlType = resolveType(typeName);
        this.typeName = typeName;
        this.length = length;
        this.numericScale = scale;
    }

    /** A copy of other's type, size and key settings in parent; copyTo copies the naming. */
    protected Column(TableDefinition parent, Column other)
    {
        super(other.name);
        this.parentNode = parent;
        this.parentTable = parent.getTable();
        this.sqlType = other.sqlType;
        this.typeName = other.typeName;
        this.length = other.length;
        this.numericScale = other.numericScale;
        this.displaySize = other.displaySize;
        this.definedLength = other.definedLength;
        this.definedPrecision = other.definedPrecision;
        this.definedScale = other.definedScale;
        this.operatorMask = other.operatorMask;
        this.position = other.position;
        this.keyIndex = other.keyIndex;
        this.nullable = other.nullable;
        this.required = other.required;
        this.unique = other.unique;
        this.identity = other.identity;
        this.primaryKey = other.primaryKey;
        this.insertable = other.insertable;
        this.updatable = other.updatable;
        this.readOnly = other.readOnly;
        this.hidden = other.hidden;
        this.virtual = other.virtual;
        this.constant = other.constant;
        this.mandatory = other.mandatory;
        this.header = other.header;
        this.format = other.format;
        this.pattern = other.pattern;
        this.description = other.description;
        this.remark = other.remark;
        this.extractPattern = other.extractPattern;
        this.placeholderValue = other.placeholderValue;
        this.placeholderFormat = other.placeholderFormat;
        this.placeholders.putAll(other.placeholders);
        this.path = other.path;
    }

    private TypeInfo resolveType(String name)
    {
        BaseType<?> types = parentTable == null ? null : parentTable.getTypeFactory();
        return types == null || name == null ? null : types.findType(name);
    }

    // ---- naming and place ----

    /** The path of the column's value in the service's documents. */
    @Override
    public FieldPath getPath()
    {
        return getFieldPath();
    }

    /** The path given, else the path of the complex field the column is in followed by its name. */
    @Override
    public FieldPath getFieldPath()
    {
        if (path != null)
            return path;
        if (parentNode instanceof FieldNode)
        {
            FieldPath p = ((FieldNode) parentNode).getFieldPath();
            String[] segments = new String[p.size() + 1];
            for (int i = 0; i < p.size(); i++)
                segments[i] = p.get(i);
            segments[p.size()] = name;
            return new FieldPath(segments);
        }
        return new FieldPath(name);
    }

    /** The path of the field in the service's documents, or null when the column has none. */
    public FieldPath getSourcePath()
    {
        return path;
    }

    @Override
    public Identifier getIdentifier()
    {
        return new Identifier(name);
    }

    @Override
    public Identifier getDescriptor()
    {
        return getIdentifier();
    }

    public QueryMetadata getTable()
    {
        return parentTable;
    }

    /** The index of the column among the scalar columns of its table (depth first), or -1. */
    public int getIndex()
    {
        if (parentTable == null)
            return -1;
        int[] count = { 0 };
        return indexIn(parentTable, count);
    }

    private int indexIn(ComplexNode node, int[] count)
    {
        for (FieldNode f : node.getChildren())
        {
            if (f == this)
                return count[0];
            if (f.isColumn())
                count[0]++;
            else if (f instanceof ComplexNode)
            {
                int i = indexIn((ComplexNode) f, count);
                if (i >= 0)
                    return i;
            }
        }
        return -1;
    }

    @Override
    public int getPosition()
    {
        return position;
    }

    @Override
    public void setPosition(int position)
    {
        this.position = position;
    }

    /** The column's place in the key: its position, which the table numbers for its key columns (-1: no key). */
    @Override
    public int getKeyIndex()
    {
        return position >= 0 ? position : keyIndex;
    }

    public void setKeyIndex(int keyIndex)
    {
        this.keyIndex = keyIndex;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getRemark()
    {
        return remark;
    }

    public void setRemark(String remark)
    {
        this.remark = remark;
    }

    public String getPattern()
    {
        return pattern;
    }

    public void setPattern(String pattern)
    {
        this.pattern = pattern;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat(String format)
    {
        this.format = format;
    }

    /** The expression that computes the column, or null for a column read from the service. */
    public String getExpression()
    {
        return null;
    }

    public Object getSource()
    {
        return source;
    }

    public void setSource(Object source)
    {
        this.source = source;
    }

    /** Driver-specific attributes of the column, or null. */
    public Object getAttributes()
    {
        return attributes;
    }

    public void setAttributes(Object attributes)
    {
        this.attributes = attributes;
    }

    // ---- as a result column ----

    @Override
    public Column getColumn()
    {
        return this;
    }

    @Override
    public Column getField()
    {
        return this;
    }

    @Override
    public ColumnMeta getColumnMeta()
    {
        return this;
    }

    /** The top-level field of the document the column's value lies under. */
    @Override
    public RootType getRootType()
    {
        return RootType.of(getFieldPath());
    }

    /** The kind of Java value the column's values are read as. */
    @Override
    public DataType getValueType()
    {
        return getDataType().getValueType();
    }

    /** The column's path in the SQL model: its table's name and its own. */
    @Override
    public FieldPath getColumnPath()
    {
        String sqlName = getDescriptor().getInternalName();
        return parentTable == null ? new FieldPath(sqlName) : new FieldPath(parentTable.getName(), sqlName);
    }

    @Override
    public ColumnMetadata getSourceColumn()
    {
        return this;
    }

    /** True for a column that carries a generated value (see setMarker). */
    @Override
    public boolean isGenerated()
    {
        return marker != 0;
    }

    /** The column's type as a request parameter's: multi-valued when the column takes IN filters. */
    @Override
    public ParameterType getType()
    {
        return sqlType == null ? null : new ParameterType(sqlType.getFactory(), sqlType.getSpec(), hasFilterValue(30));
    }

    @Override
    public int getSqlType()
    {
        return getOdbcType();
    }

    /** text read as the value type (a DataType): a number, a boolean or the text; null stays null. */
    @Override
    public Object parseValue(Request request, Object valueType, String text)
    {
        return text == null ? null : com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ValueNode.convert(text, valueType);
    }

    /** The element's value (a scalar's value, else its text) as the column's value type. */
    @Override
    public Object convert(Request request, com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.DataElement element)
    {
        if (element == null)
            return null;
        Object v = element instanceof com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.SimpleElement
                ? ((com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.data.SimpleElement) element).getValue() : element.toString();
        return com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.query.ValueNode.convert(v, getValueType());
    }

    /** value as request text, written by converter. */
    @Override
    public String convertValue(Request request, ValueConverter converter, Object value)
    {
        return converter.toText(value);
    }

    // ---- type ----

    public TypeInfo getColumnType()
    {
        return sqlType;
    }

    @Override
    public String getTypeName()
    {
        return sqlType != null ? sqlType.getName() : typeName;
    }

    public DataType getDataType()
    {
        return sqlType != null ? sqlType.getDataType() : DataType.Null;
    }

    /** The kind of the column's values; the same as getDataType for a scalar column. */
    public DataType getFieldType()
    {
        return getDataType();
    }

    /** The SQL type code (java.sql.Types). */
    public int getOdbcType()
    {
        return sqlType != null ? sqlType.getTypeCode() : Types.OTHER;
    }

    public int getTypeCode()
    {
        return getOdbcType();
    }

    public boolean isJson()
    {
        return sqlType != null && sqlType.isJson();
    }

    /** Sets the type by name, with a length (or precision) and a scale. */
    public void setType(String typeName, int precision, int scale)
    {
        this.typeName = typeName;
        this.sqlType = resolveType(typeName);
        this.length = precision;
        this.numericScale = scale;
    }

    public void setTypeInfo(TypeInfo type, long length, int scale)
    {
        this.sqlType = type;
        this.typeName = type != null ? type.getName() : typeName;
        this.length = length;
        this.numericScale = scale;
    }

    /** The length the definition gave, or null. */
    public Integer getDefinedLength()
    {
        return definedLength;
    }

    public Integer getDefinedPrecision()
    {
        return definedPrecision;
    }

    public Integer getDefinedScale()
    {
        return definedScale;
    }

    /**
     * Binds the column to a session: resolves the type through the session's type registry when
     * the table could not, and works out the display size.
     */
    protected void prepare(Request req)
    {
        connectionOptions = req;
        if (sqlType == null && typeName != null && req.getFactory() != null && req.getFactory().getTypeFactory() != null)
            sqlType = req.getFactory().getTypeFactory().findType(typeName);
        if (length <= 0 && sqlType != null)
            length = sqlType.getDefaultLength();
        displaySize = displaySize(getDataType(), length, numericScale);
    }

    private static int displaySize(DataType type, long length, int scale)
    {
        switch (type)
        {
            case Bit:
            case Boolean:
                return 1;
            case TinyInt:
                return 4;
            case SmallInt:
                return 6;
            case Integer:
                return 11;
            case BigInt:
                return 20;
            case Real:
                return 14;
            case Float:
            case Double:
                return 24;
            case Numeric:
            case Decimal:
                return (int) Math.min(Integer.MAX_VALUE, length + 2);
            case Date:
                return 10;
            case Time:
            case TimeWithTimeZone:
                return 8 + (scale > 0 ? scale + 1 : 0);
            case Timestamp:
            case TimestampWithTimeZone:
                return 19 + (scale > 0 ? scale + 1 : 0);
            case Binary:
            case VarBinary:
            case LongVarBinary:
            case Blob:
                return (int) Math.min(Integer.MAX_VALUE, length * 2);
            default:
                return (int) Math.min(Integer.MAX_VALUE, length);
        }
    }

    // ---- flags ----

    @Override
    public int getFlags()
    {
        return _flags;
    }

    @Override
    public void setFlags(int flags)
    {
        this._flags = flags;
    }

    /** True when a request path placeholder refers to the column. */
    public boolean isLinked()
    {
        return (_flags & FLAG_LINKED) != 0;
    }

    /**
     * Reads a comma-separated flag list: #key, #notnull (#nonnull), #readonly, nullable; any
     * other item is the column's format.
     */
    public void parseFlags(String flags)
    {
        if (flags == null)
            return;
        for (String item : flags.split(","))
        {
            String f = item.trim();
            if (f.isEmpty())
                continue;
            switch (f.toLowerCase())
            {
                case "#key":
                    setKeyIndex(Math.max(keyIndex, 0));
                    nullable = false;
                    break;
                case "#notnull":
                case "#nonnull":
                    nullable = false;
                    break;
                case "#readonly":
                    setReadOnly(true);
                    break;
                case "nullable":
                    nullable = true;
                    break;
                default:
                    format = f;
            }
        }
    }

    @Override
    public boolean isNullable()
    {
        return nullable;
    }

    @Override
    public void setNullable(boolean nullable)
    {
        this.nullable = nullable;
    }

    /** The nullable flag, as a column spec writes it. */
    public boolean getFormatOptions()
    {
        return nullable;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    /** Sets the required flag; null leaves it as it is. */
    public void setRequired(Boolean required)
    {
        if (required != null)
            this.required = required;
    }

    public boolean isUnique()
    {
        return unique;
    }

    @Override
    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    public boolean isIdentity()
    {
        return identity;
    }

    @Override
    public void setIdentity(boolean identity)
    {
        this.identity = identity;
    }

    public boolean isPrimaryKey()
    {
        return primaryKey;
    }

    public void setPrimaryKey(boolean primaryKey)
    {
        this.primaryKey = primaryKey;
    }

    @Override
    public boolean isInsertable()
    {
        return insertable && !readOnly;
    }

    @Override
    public void setInsertable(boolean insertable)
    {
        this.insertable = insertable;
    }

    @Override
    public boolean isUpdatable()
    {
        return updatable && !readOnly;
    }

    @Override
    public void setUpdatable(boolean updatable)
    {
        this.updatable = updatable;
    }

    @Override
    public boolean isEditable()
    {
        return isInsertable() || isUpdatable();
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    @Override
    public boolean isVirtual()
    {
        return virtual;
    }

    public void setVirtual(boolean virtual)
    {
        this.virtual = virtual;
    }

    /** A constant column always sends its default value. */
    public boolean isConstant()
    {
        return constant;
    }

    public void setConstant(boolean constant)
    {
        this.constant = constant;
    }

    public boolean isMandatory()
    {
        return mandatory;
    }

    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;
    }

    /** A mandatory column is sent even when its value is null. */
    public boolean isNullIncluded()
    {
        return mandatory;
    }

    /** True when the column's value travels in an HTTP header. */
    public boolean isHeader()
    {
        return header;
    }

    public void setHeader(boolean header)
    {
        this.header = header;
    }

    public boolean isFiltered()
    {
        return filtered;
    }

    public void setFiltered(boolean filtered)
    {
        this.filtered = filtered;
    }

    /** A parameter-only column is sent with requests but not read from responses. */
    public boolean isParameter()
    {
        return parameterOnly;
    }

    public void setParameterOnly(boolean parameterOnly)
    {
        this.parameterOnly = parameterOnly;
    }

    @Override
    public boolean isColumn()
    {
        return true;
    }

    @Override
    public boolean isLeaf()
    {
        return true;
    }

    @Override
    public boolean isSimple()
    {
        return true;
    }

    /** True for the unnamed field that stands for the elements of its container. */
    @Override
    public boolean isRepresentative()
    {
        return Identifier.isArtificialName(name);
    }

    @Override
    public boolean isComplex()
    {
        return false;
    }

    @Override
    public boolean isCollection()
    {
        return false;
    }

    @Override
    public boolean isRestField()
    {
        return true;
    }

    /** A computed column has an expression in place of a value in the service's documents. */
    @Override
    public boolean isComputed()
    {
        return getExpression() != null;
    }

    /** Makes the column carry a generated value: MARKER_ROW, MARKER_OFFSET, MARKER_POSITION, or 0 for none. */
    public void setMarker(int marker)
    {
        this.marker = marker;
    }

    /** True for the generated column that numbers the rows of a result. */
    public boolean isRowMarker()
    {
        return marker == MARKER_ROW;
    }

    /** True for the generated column that gives a row's offset in its page. */
    public boolean isOffsetMarker()
    {
        return marker == MARKER_OFFSET;
    }

    /** True for the generated column that gives an element's position in its list (PositionName). */
    public boolean isPositionMarker()
    {
        return marker == MARKER_POSITION;
    }

    // ---- default, extract, placeholders ----

    @Override
    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    /** The regular expression that extracts the column's value from the raw text; may throw. */
    public void setExtract(String regex)
    {
        extractPattern = regex == null ? null : Pattern.compile(regex);
    }

    public Pattern getExtractPattern()
    {
        return extractPattern;
    }

    /** The value a path placeholder gets when the query gives none. */
    public String getPlaceholderValue()
    {
        return placeholderValue;
    }

    public void setPlaceholderValue(String value)
    {
        this.placeholderValue = value;
    }

    /** The format (String.format) a placeholder value is written with. */
    public String getPlaceholderFormat()
    {
        return placeholderFormat;
    }

    public void setPlaceholderFormat(String format)
    {
        this.placeholderFormat = format;
    }

    /** Names the request parameter that carries a filter with the named operator ("eq", "in", ...). */
    public void addPlaceholder(String operator, String parameter)
    {
        String op = operator.toLowerCase();
        for (int i = 0; i < OPERATOR_NAMES.length; i++)
            if (OPERATOR_NAMES[i].equals(op))
            {
                placeholders.put(op, parameter);
                operatorMask |= OPERATOR_BITS[i];
            }
    }

    /** The request parameter for a filter with that operator code, or null. */
    public String getParamName(int operator)
    {
        for (int i = 0; i < OPERATORS.length; i++)
            if (OPERATORS[i] == operator)
                return placeholders.get(OPERATOR_NAMES[i]);
        return null;
    }

    /** The request parameter that a key value is sent in, or null. */
    public String getKeyAttribute()
    {
        return keyIndex >= 0 ? placeholders.get("eq") : null;
    }

    /** True when the column accepts a filter with that operator code (21 eq, 30 in, ...). */
    public boolean hasFilterValue(int operator)
    {
        for (int i = 0; i < OPERATORS.length; i++)
            if (OPERATORS[i] == operator)
                return (operatorMask & OPERATOR_BITS[i]) != 0;
        return false;
    }

    // ---- comparing, copying, persisting ----

    public boolean isEquivalent(ColumnDefinition that)
    {
        return that != null && stringsEqual(name, that.getName()) && stringsEqual(label, that.getLabel())
                && stringsEqual(getTypeName(), that.getTypeName()) && stringsEqual(defaultValue, that.getDefaultValue())
                && nullable == that.isNullable();
    }

    /** Equal strings, where null and the empty string count as the same. */
    protected static boolean stringsEqual(String a, String b)
    {
        return (a == null || a.isEmpty()) ? (b == null || b.isEmpty()) : a.equals(b);
    }

    /** Equal maps, where null and the empty map count as the same. */
    protected static boolean mapsEqual(Map<String, String> a, Map<String, String> b)
    {
        Map<String, String> x = a == null ? Collections.<String, String>emptyMap() : a;
        Map<String, String> y = b == null ? Collections.<String, String>emptyMap() : b;
        return x.equals(y);
    }

    /**
     * Copies the naming, flags and default into target, renamed through nameMap (keyed by the
     * original name, compared ignoring case when caseless), and records the copy in context.
     */
    protected Column copyTo(Column target, Map<Identifier, String> nameMap, boolean caseless, CopyContext context)
    {
        target.name = mapName(name, nameMap, caseless);
        target.nativeName = nativeName != null ? nativeName : (target.name.equals(name) ? null : name);
        target.label = label;
        target._flags = _flags;
        target.defaultValue = defaultValue;
        if (context != null)
            context.put(this, target);
        return target;
    }

    private static String mapName(String name, Map<Identifier, String> nameMap, boolean caseless)
    {
        if (nameMap == null || name == null)
            return name;
        String mapped = nameMap.get(new Identifier(name));
        if (mapped == null && caseless)
            for (Map.Entry<Identifier, String> e : nameMap.entrySet())
                if (e.getKey().getText().equalsIgnoreCase(name))
                    return e.getValue();
        return mapped != null ? mapped : name;
    }

    protected Column copyColumn(Map nameMap, boolean caseless, CopyContext context)
    {
        return copyTo(new Column(parentTable, this), nameMap, caseless, context);
    }

    protected AbstractColumn copyMetadataColumn(Map map, boolean caseless, CopyContext context)
    {
        return copyColumn(map, caseless, context);
    }

    /** Writes the column's sizes as attributes of the current element. */
    protected void persistNativeAttributes(XMLStreamWriter out) throws XMLStreamException
    {
        if (definedLength != null)
            out.writeAttribute("length", definedLength.toString());
        if (definedPrecision != null)
            out.writeAttribute("precision", definedPrecision.toString());
        if (definedScale != null)
            out.writeAttribute("scale", definedScale.toString());
    }

    /** Reads the sizes persistNativeAttributes wrote. */
    protected void parseNativeAttributes(XMLStreamReader in) throws XMLStreamException
    {
        definedLength = intAttribute(in, "length");
        definedPrecision = intAttribute(in, "precision");
        definedScale = intAttribute(in, "scale");
    }

    private static Integer intAttribute(XMLStreamReader in, String name)
    {
        String v = in.getAttributeValue(null, name);
        return v == null || v.isEmpty() ? null : Integer.valueOf(v);
    }

    /** A boolean attribute; def when the attribute is absent. */
    protected boolean getAttributeValue(XMLStreamReader in, String namespace, String name, boolean def)
    {
        String v = in.getAttributeValue(namespace, name);
        return v == null ? def : Boolean.parseBoolean(v);
    }

    @Override
    public String toString()
    {
        return name;
    }
}

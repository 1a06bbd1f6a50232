/*
 * Describes one table of the Zephyr dialect: its URL paths, its per-action insert, update and
 * delete paths, field list, filter, bulk and CSV-header settings, paging, and free-form extended
 * attributes. These values come from one of three sources. The first is driver properties keyed
 * "<object>*<setting>"; the properties constructor also builds columns from "<object>.<field>"
 * keys. The second is a copied Table, and the third is XML read through restore.
 * persistNativeAttributes writes them back in the form restore reads. The read helpers use the
 * factory's properties and fall back to ZephyrDialect defaults when the factory is one.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.PagingParams;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetadataNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.BooleanStrings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The Zephyr representation of a table.
 */
public class Table extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeTable
{
    /**
     * Null makes getObjectName and getPlural fall back to the table name.
     */
    private String singular;
    private String plural;
    /**
     * Returned by getIndexes; prependPath, appendPath and the copy constructor need it non-null.
     */
    private RouteTemplate[] paths;
    /**
     * Null either when the action is disabled or when it is enabled without a custom path; the
     * canInsert, canUpdate and canDelete flags tell these cases apart.
     */
    private String insertPath;
    private String deletePath;
    private String updatePath;
    private String fieldList;
    private String filter;
    /**
     * Null when the "*bulk" setting is blank or the dialect reports it is not bulkable.
     */
    private String bulkable;
    private boolean csvHeaders;
    private PagingInfo paging;
    /**
     * Insertion-ordered key/value pairs, kept as null rather than as an empty map.
     */
    private Map<String, String> extendedAttributes;

    /**
     * Constructs a new Table.
     * 
     * @param catalog
     *            Schema containing the table.
     */
    public Table(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog catalog)
    {
        super(catalog);
        com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver f;
        f = catalog.getFactory();

        // Without a factory, or with a read-only one, all three write actions are disabled;
        // otherwise the flags are not touched here.
        if (f == null || f.isReadOnly())
        {
            setCanInsert(false);
            setCanUpdate(false);
            setCanDelete(false);
        }
    }

    /**
     * Constructs a new Table.
     * 
     * @param catalog
     *            Schema containing the table.
     * @param name
     *            Name of the table.
     * @param paths
     *            URL paths.
     */
    public Table(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog catalog, String name, RouteTemplate[] paths)
    {
        super(catalog);
        setName(name);
        this.singular = name;
        this.plural = name;
        this.paths = paths;
        // The settings come from the factory's properties, under "<name>*filter", "*fields",
        // "*bulk", "*csvheaders" and "*extendedprops".
        this.filter = (factory == null) ? null : factory.getProperties().get(name + "*filter");
        this.fieldList = readFieldListProperty(name);
        this.bulkable = readBulkableProperty(name);
        this.csvHeaders = readCsvHeadersProperty(name);
        this.paging = new TablePagingInfo(factory, name);

        // A null action property disables the action. An empty one enables it without a custom
        // path, so only a non-empty value is kept as the path.
        String propValue = getActionProperty(name, "insert");
        setCanInsert(propValue != null);
        insertPath = ((propValue == null) || propValue.equals("")) ? null : propValue;
        propValue = getActionProperty(name, "delete");
        setCanDelete(propValue != null);
        deletePath = ((propValue == null) || propValue.equals("")) ? null : propValue;
        propValue = getActionProperty(name, "update");
        setCanUpdate(propValue != null);
        updatePath = ((propValue == null) || propValue.equals("")) ? null : propValue;
        extendedAttributes = parseExtendedAttributes((factory == null) ? null : factory.getProperties().get(name + "*extendedprops"));
    }

    /**
     * Constructs a new Table.
     * 
     * @param catalog
     *            Schema containing the table.
     * @param properties
     *            Driver properties, used to identify the table's attributes and
     *            columns.
     * @param tableName
     *            Table name.
     */
    public Table(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog catalog, OrderedProperties properties, String tableName)
    {
        super(catalog);
        setName(tableName);
        String objectName = tableName;
        // A "*view" property maps this table onto another object. The text before the first colon
        // becomes the object name, so "Account:x" gives "Account"; the value must therefore
        // contain a colon.
        String type = properties.get(tableName + "*view", (String)null);
        if (type != null)
        {
            objectName = type.substring(0, type.indexOf(':'));
        }

        String id = null;
        List<ZephyrColumnDefinition> columns = new ArrayList<>();
        Set<String> fieldNames = new HashSet<>();
        for (Map.Entry<?, ?> e : properties.entrySet())
        {
            // Every key of the form "<object>.<field>" becomes a column, so "Account.Id" gives the
            // field "Id". A row-id column sets id to "{Id}", and the last such column met wins.
            if (((String)e.getKey()).startsWith(objectName + '.'))
            {
                String fieldName = ((String)e.getKey()).substring(objectName.length() + 1);
                fieldNames.add(fieldName);
                ZephyrColumnDefinition col = new ZephyrColumnDefinition(this, fieldName, (String)e.getValue());
                columns.add(col);
                if (col.isRowId())
                {
                    id = '{' + col.getName() + '}';
                }
            }
        }
        setChildren(columns);
        String value;

        List<RouteTemplate> fixedPaths = new ArrayList<>();
        if (factory != null)
        {
            // Paths are read as "*path1", "*path2" and so on, stopping at the first absent number,
            // so a gap hides every later path. Without a factory the table gets an empty path
            // array.
            for (int i = 1; (value = properties.get(objectName + "*path" + i)) != null; i++)
            {
                boolean isIdentity = false;
                if (id != null)
                {
                    int end = value.indexOf(' ');
                    if (end == -1)
                    {
                        end = value.length();
                    }
                    isIdentity = value.substring(0, end).endsWith(id);
                }
                value = expandPath(value, fieldNames);
                fixedPaths.add(new RouteTemplate(factory, value, isIdentity));
            }
        }
        paths = fixedPaths.toArray(new RouteTemplate[fixedPaths.size()]);
        // The filter comes from the passed properties. The field list, bulk and CSV-header
        // settings instead come from the factory's properties through the helpers.
        filter = properties.get(objectName + "*filter");
        fieldList = readFieldListProperty(objectName);
        bulkable = readBulkableProperty(objectName);
        csvHeaders = readCsvHeadersProperty(objectName);
        // Extended attributes are keyed by the table name, not by the view's object name.
        extendedAttributes = parseExtendedAttributes(properties.get(tableName + "*extendedprops", tableName));

        String propValue = getActionProperty(objectName, "insert");
        setCanInsert(propValue != null);
        insertPath = ((propValue == null) || propValue.equals("")) ? null : propValue;
        propValue = getActionProperty(objectName, "delete");
        setCanDelete(propValue != null);
        deletePath = ((propValue == null) || propValue.equals("")) ? null : propValue;
        propValue = getActionProperty(objectName, "update");
        setCanUpdate(propValue != null);
        updatePath = ((propValue == null) || propValue.equals("")) ? null : propValue;

        // Singular and plural may stay null here; the getters then fall back to the table name.
        singular = properties.get(objectName + "*singular");
        plural = properties.get(objectName + "*plural");
        paging = new TablePagingInfo(factory, objectName);
    }

    /**
     * Marks every {field} reference in the path with a trailing "/*" and
     * checks that each referenced field belongs to this table.
     */
    private String expandPath(String path, Set<String> fieldNames)
    {
        // orig keeps the unexpanded path for the error message.
        String orig = path;
        int i, j;
        for (i = path.indexOf('{'), j = path.indexOf('}', i + 1); i > -1 && j > -1; i = path
                .indexOf('{', j + 1), j = path.indexOf('}', i + 1))
        {
            String field = path.substring(i + 1, j);
            if (field.endsWith("/*"))
            {
                field = field.substring(0, field.length() - 2);
            }
            else
            {
                path = path.substring(0, i + 1) + field + "/*" + path.substring(j);
                // The insert moved the closing brace two places right, so j follows it and the
                // next search starts after it; for "/a/{Id}", j goes from 6 to 8.
                j += 2;
            }
            // Every referenced field must be one of the table's columns; otherwise error 9936 is
            // thrown.
            if (!fieldNames.contains(field))
            {
                throw com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixErrorFactory.createErrorWithArgs(9936, new Object[] {"Unknown field \""
                        + field + "\" in path \"" + orig + "\" in table \"" + name + '"'});
            }
        }
        return path;
    }

    @Override
    public PagingInfo getPagingInfo()
    {
        return paging;
    }

    @Override
    public void setChildren(Collection<? extends com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaNode> columns)
    {
        // Positions are numbered consecutively over the columns whose index is not -1, and the
        // rest are skipped. So indexes 0, -1, 2 get positions 0, unchanged, 1. Both the properties
        // constructor and the copy constructor pass through here.
        int i = 0;
        for (com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaNode n : columns)
        {
            if (n.getIndex() != -1)
            {
                n.setPosition(i++);
            }
        }
        super.setChildren(columns);
    }

    /**
     * Copies another table under a new parent. The path array and the extended-attribute map are
     * new containers holding the same entries, and paging is copied through its copy method. Each
     * column is re-created with this table as its parent. copy.paths and copy.paging must be
     * non-null.
     */
    Table(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog parent, Table copy)
    {
        super(parent);
        setName(copy.name);
        this.singular = copy.singular;
        this.plural = copy.plural;
        this.fieldList = copy.fieldList;
        this.filter = copy.filter;
        this.bulkable = copy.bulkable;
        this.csvHeaders = copy.csvHeaders;
        setCanInsert(copy.isCanInsert());
        setCanUpdate(copy.isCanUpdate());
        setCanDelete(copy.isCanDelete());
        this.insertPath = copy.insertPath;
        this.updatePath = copy.updatePath;
        this.deletePath = copy.deletePath;

        paths = new RouteTemplate[copy.paths.length];
        this.extendedAttributes = copy.extendedAttributes == null ? null : new LinkedHashMap<String, String>(copy.extendedAttributes);
        System.arraycopy(copy.paths, 0, paths, 0, paths.length);
        this.paging = copy.paging.copy();
        List<ZephyrColumnDefinition> newCols = new ArrayList<>(copy.getFieldCount());
        for (com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaNode n : copy.getChildren())
        {
            newCols.add(new ZephyrColumnDefinition(this, (ZephyrColumnDefinition)n));
        }
        setChildren(newCols);
    }

    /**
     * Retrieves the data interface of the table's catalog.
     * 
     * @return The data interface.
     */
    public ZephyrDialect getSource()
    {
        // Null when there is no factory or the factory is not a ZephyrDialect; the read helpers
        // then skip the dialect defaults.
        return factory instanceof ZephyrDialect ? (ZephyrDialect)factory : null;
    }

    /**
     * Retrieves the path element information for a given action.
     * 
     * @param name
     *            Schema object name.
     * @param action
     *            insert, update or delete.
     * @return The path element.
     */
    private String getActionProperty(String name, String action)
    {
        if ((getFactory() == null) || getFactory().isReadOnly())
        {
            return null;
        }
        com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver f = getFactory();
        com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.OrderedProperties props = f.getProperties();
        String val = props.get(name + '*' + action);
        // The result is null for no factory, a read-only factory or a false value. It is an empty
        // string for a blank or true value. Any other value is returned unchanged and used as the
        // action's path.
        if (BooleanStrings.isFalse(val))
        {
            return null;
        }
        return StringUtils.isBlank(val) || BooleanStrings.isTrue(val) ? "" : val;
    }

    private static String fieldsOrDefault(String fields, String defaultFields)
    {
        // An absent property falls back to the default, but a present blank one yields null, so a
        // blank "*fields" setting suppresses the dialect's field list.
        if (fields == null)
        {
            return defaultFields;
        }
        return StringUtils.isBlank(fields) ? null : fields;
    }

    private String readBulkableProperty(String name)
    {
        if (getFactory() == null)
        {
            return null;
        }
        String bulk = getFactory().getProperties().get(name + "*bulk");
        // A non-blank "*bulk" value is dropped when the dialect reports it is not bulkable.
        return StringUtils.isBlank(bulk) || ((getSource() != null) && !getSource().isBulkable()) ? null : bulk;
    }

    private boolean readCsvHeadersProperty(String name)
    {
        if (getFactory() == null)
        {
            return false;
        }
        String csvHeaders = getFactory().getProperties().get(name + "*csvheaders");
        // A blank "*csvheaders" setting uses the dialect's setting, or false when there is no
        // dialect; any other value counts only if it is a true value.
        return StringUtils.isBlank(csvHeaders) ? getSource() == null ? false : getSource().isCsvHeaders() : BooleanStrings.isTrue(csvHeaders);
    }

    private String readFieldListProperty(String name)
    {
        if (getFactory() == null)
        {
            return null;
        }
        String fields = getFactory().getProperties().get(name + "*fields");
        return fieldsOrDefault(fields, getSource() == null ? null : getSource().getFields());
    }

    /**
     * Adds the named columns of another table to this table.
     * 
     * @param parent
     *            Table's parent schema.
     * @param factory
     *            DataInterface.
     * @param tableAndFields
     *            Table name and a comma-separated list of column names.
     */
    public void addFieldsFrom(com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog parent, ZephyrDialect factory, String tableAndFields)
    {
        // The argument must contain a colon, as in "Orders:Id,Total". The part before the colon
        // names the source table and the rest lists the wanted columns as comma-separated tokens.
        int colon = tableAndFields.indexOf(':');
        Table table = (Table)parent.getObjectByName(tableAndFields.substring(0, colon));
        // An unknown source table adds nothing, and listed names that match no column are ignored
        // too.
        if (table == null)
        {
            return;
        }
        tableAndFields = tableAndFields.substring(colon + 1);
        ArrayList<ZephyrColumnDefinition> fields = new ArrayList<>(table.getFieldCount());
        for (MetaNode col : table.getChildren())
        {
            if (StringUtils.indexOfToken(tableAndFields, col.getName(), ',') > -1)
            {
                // Each match is re-created with this table as its parent, keeping the source
                // column's name.
                ZephyrColumnDefinition newCol = new ZephyrColumnDefinition(this, (ZephyrColumnDefinition)col);
                newCol.setName(col.getName());
                fields.add(newCol);
            }
        }
        addChildren(fields);
    }

    @Override
    public com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeColumn createColumn(MetadataNode grandParent, String name)
    {
        return new ZephyrColumnDefinition(this, name);
    }

    @Override
    public NativeField createField(MetadataNode grandParent, String name)
    {
        return createColumn(grandParent, name);
    }

    private String formatExtendedAttributes(Map<String, String> extendedAttributes)
    {
        if (extendedAttributes == null)
        {
            return null;
        }
        // Joins the entries as "k=v" with commas, in map order, so {a=1, b=2} gives "a=1,b=2". An
        // empty map gives null, the same as an absent one.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : extendedAttributes.entrySet())
        {
            if (sb.length() > 0)
            {
                sb.append(',');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private Map<String, String> parseExtendedAttributes(String attr)
    {
        if (attr == null)
        {
            return null;
        }
        // Only entries with exactly one "=" are kept, so "a=1, b, c=2=3" yields just {a=1}. Keys
        // and values are not trimmed around the "=", and the result is null when nothing is kept.
        String[] keyValueArray = attr.trim().split(",");
        Map<String, String> map = new LinkedHashMap<>();
        for (String keyValue : keyValueArray)
        {
            String[] keyValuePair = keyValue.trim().split("=");
            if (keyValuePair.length == 2)
            {
                map.put(keyValuePair[0], keyValuePair[1]);
            }
        }
        return map.size() == 0 ? null : map;
    }

    @Override
    protected void restore(XMLStreamReader src) throws XMLStreamException
    {
        // Reads the attributes that persistNativeAttributes writes, in the same namespace, before
        // the superclass restores the rest.
        com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractDriver f = ((com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.NativeCatalog)metaPackage).getFactory();
        this.singular = src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "singular");
        this.plural = src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "plural");
        List<RouteTemplate> l = new ArrayList<>();
        String val;
        // Paths are read as "paths1", "paths2" and so on until the first absent number, each with
        // its optional "identityPathN" flag.
        for (int i = 1; (val = src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "paths" + i)) != null; i++)
        {
            boolean isIdentity = BooleanStrings.isTrue(src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "identityPath" + i));
            l.add(new RouteTemplate(f, val, isIdentity));
        }
        // Like the properties constructor, this leaves paths non-null (possibly empty) when none
        // were stored. The copy constructor and prepend/append need it non-null.
        this.paths = l.toArray(new RouteTemplate[l.size()]);
        this.insertPath = src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "pathsi");
        this.deletePath = src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "pathsd");
        this.updatePath = src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "pathsu");
        this.fieldList = src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "fieldList");
        this.bulkable = src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "bulkable");
        // CSV headers default to true, because persistNativeAttributes writes the attribute only
        // when it is false.
        this.csvHeaders = !BooleanStrings.isFalse(src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "csvHeaders"));
        this.extendedAttributes = parseExtendedAttributes(src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "extendedAttributes"));
        this.filter = src.getAttributeValue("http://vendor.example/cloud/native/zephyr", "filter");
        // Restored paging receives no global paging info, unlike the TablePagingInfo built from
        // properties.
        this.paging = new PagingInfo(null, PagingInfo.readConfig(src));
        super.restore(src);
    }

    @Override
    protected void persistNativeAttributes(XMLStreamWriter dest) throws XMLStreamException
    {
        // Singular and plural are written only when they differ from the name, because the null
        // that restore reads then falls back to the name anyway.
        if ((singular != null) && !getName().equals(singular))
        {
            writeNativeAttribute(dest, "singular", singular);
        }
        if ((plural != null) && !getName().equals(plural))
        {
            writeNativeAttribute(dest, "plural", plural);
        }
        writeNativeAttribute(dest, "fieldList", getFieldList());
        if (paging != null)
        {
            paging.persist(dest);
        }
        if (!StringUtils.isBlank(getFilter()))
        {
            writeNativeAttribute(dest, "filter", getFilter());
        }
        if (getBulkable() != null)
        {
            writeNativeAttribute(dest, "bulkable", getBulkable());
        }
        if (!isCsvHeaders())
        {
            writeNativeAttribute(dest, "csvHeaders", "false");
        }
        if (getIndexes() != null)
        {
            // Each path is written as "pathsN" from its toString, numbered from 1 to match
            // restore's loop, with "identityPathN" written only for identity paths.
            for (int i = 1; i <= getIndexes().length; i++)
            {
                writeNativeAttribute(dest, "paths" + i, getIndexes()[i - 1].toString());
                if (getIndexes()[i - 1].isIdentity())
                {
                    writeNativeAttribute(dest, "identityPath" + i, "true");
                }
            }
        }
        if (insertPath != null)
        {
            writeNativeAttribute(dest, "pathsi", getInsertPath());
        }
        if (deletePath != null)
        {
            writeNativeAttribute(dest, "pathsd", getDeletePath());
        }
        if (updatePath != null)
        {
            writeNativeAttribute(dest, "pathsu", getUpdatePath());
        }
        writeNativeAttribute(dest, "extendedAttributes", formatExtendedAttributes(extendedAttributes));
        super.persistNativeAttributes(dest);
    }

    private void writeNativeAttribute(XMLStreamWriter dest, String name, String value) throws XMLStreamException
    {
        // Blank and null values are never written, so restore reads them back as null.
        if (!StringUtils.isBlank(value))
        {
            dest.writeAttribute("z", "http://vendor.example/cloud/native/zephyr", name, value);
        }
    }

    /**
     * Retrieves page navigation information.
     * 
     * @return The current PagingParams.
     */
    public PagingParams getPagingParams()
    {
        // Needs paging to be set. The catalog-only constructor leaves it unset until restore runs,
        // and the same holds for the other paging getters below.
        return paging.getPagingParams();
    }

    public void setSingular(String singular)
    {
        // A value equal to the name is stored as null, so persistence omits it and getObjectName
        // falls back to the name.
        this.singular = getName().equals(singular) ? null : singular;
    }

    @Override
    public String getObjectName()
    {
        return singular == null ? getName() : singular;
    }

    public void setPlural(String plural)
    {
        // Follows the same rule as setSingular.
        this.plural = getName().equals(plural) ? null : plural;
    }

    public String getPlural()
    {
        return plural == null ? getName() : plural;
    }

    @Override
    public RouteTemplate[] getIndexes()
    {
        return paths;
    }

    public void setDeletePath(String deletePath)
    {
        this.deletePath = deletePath;
    }

    public String getDeletePath()
    {
        return deletePath;
    }

    public void setInsertPath(String insertPath)
    {
        this.insertPath = insertPath;
    }

    public String getInsertPath()
    {
        return insertPath;
    }

    public void setUpdatePath(String updatePath)
    {
        this.updatePath = updatePath;
    }

    public String getUpdatePath()
    {
        return updatePath;
    }

    public void setFieldList(String fieldList)
    {
        this.fieldList = fieldList;
    }

    public String getFieldList()
    {
        return fieldList;
    }

    public String getFilter()
    {
        return filter;
    }

    public String getPageSizeParam()
    {
        return paging.getPageSizeParam();
    }

    public String getFirstPageParam()
    {
        return paging.getFirstPageParam();
    }

    public String getFirstRowParam()
    {
        return paging.getFirstRowParam();
    }

    public String getPageNumberParam()
    {
        return paging.getPageNumberParam();
    }

    public String getStartRowParam()
    {
        return paging.getStartRowParam();
    }

    public String getNextPageParam()
    {
        return paging.getNextPageParam();
    }

    public String getHasMoreParam()
    {
        return paging.getHasMoreParam();
    }

    public String getPagingToken()
    {
        return paging.getToken();
    }

    public String getPagingKey()
    {
        return paging.getKey();
    }

    public void setBulkable(String bulkable)
    {
        this.bulkable = bulkable;
    }

    public String getBulkable()
    {
        return bulkable;
    }

    public boolean isCsvHeaders()
    {
        return csvHeaders;
    }

    public void prependPath(RouteTemplate path)
    {
        // Builds a new array one element longer on every call; paths must already be non-null.
        RouteTemplate[] copy = new RouteTemplate[paths.length + 1];
        copy[0] = path;
        System.arraycopy(paths, 0, copy, 1, paths.length);
        paths = copy;
    }

    public void appendPath(RouteTemplate path)
    {
        RouteTemplate[] copy = new RouteTemplate[paths.length + 1];
        System.arraycopy(paths, 0, copy, 0, paths.length);
        copy[paths.length] = path;
        paths = copy;
    }

    public String getExtendedAttribute(String name)
    {
        return extendedAttributes == null ? null : extendedAttributes.get(name);
    }

    public void setExtendedAttribute(String name, String value)
    {
        // A null value removes the key, and the map becomes null once empty. A first non-null
        // value creates an insertion-ordered map, so the formatted string keeps the order in which
        // attributes were set.
        if ((extendedAttributes == null) && (value == null))
        {
            return;
        }
        if (value == null)
        {
            extendedAttributes.remove(name);
            if (extendedAttributes.size() == 0)
            {
                extendedAttributes = null;
            }
        }
        else
        {
            if (extendedAttributes == null)
            {
                extendedAttributes = new LinkedHashMap<>();
            }
            extendedAttributes.put(name, value);
        }
    }

    public String getExtendedAttributesString()
    {
        return formatExtendedAttributes(extendedAttributes);
    }

    public void setExtendedAttributes(String extAttr)
    {
        extendedAttributes = parseExtendedAttributes(extAttr);
    }
}

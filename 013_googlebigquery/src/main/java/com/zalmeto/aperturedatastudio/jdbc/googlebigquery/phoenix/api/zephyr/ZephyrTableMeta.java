/*
 * Holds one REST table's metadata: its request paths, the insert, update and delete paths, query
 * parameter names, bulk and CSV-header flags, paging settings and a small map of extended
 * properties. One constructor builds it from a table name and paths, another from a property map
 * whose keys are "<table>.<field>" and "<table>*<setting>", and another copies an existing table.
 * parse reads the same attributes back from XML in the zephyr namespace, and
 * persistNativeAttributes writes them out, omitting values that equal their defaults so the two
 * stay symmetric.
 */
package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ApiFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ColumnContext;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.MetaCatalog;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.NativeTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.PropertyMap;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.Paging;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.PagingMode;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.FieldMetadata;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.TableMetadata;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.util.TextUtils;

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
 * This class adds to the core table entity by adding Zephyr-specific
 * meta-attributes.
 */
public class ZephyrTableMeta extends NativeTableMeta {
    /**
     * A null name means "same as the table name". The getters fall back to getName(), and the
     * setters store null for that case.
     */
    private String singularName, pluralName;
    /**
     * Set to null by parse when the XML has no paths1 attribute. The property-based constructor
     * yields an empty array instead.
     */
    private ZephyrPath[] paths;
    /**
     * A null path can still go with an allowed operation, when the property enables it without
     * giving a path.
     */
    private String insertPath, deletePath, updatePath;
    private String fieldListParameter;
    private String filterParameter;
    private String bulk;
    private boolean csvHeaders;
    private Paging pagingInfo;
    /**
     * Null stands for an empty set. The map is a LinkedHashMap, so insertion order is kept when it
     * is written as "k=v,k=v".
     */
    private Map<String, String> extendedProperties;

    public ZephyrTableMeta(MetaCatalog account) {
        super(account);
        ApiFactory factory = account.getFactory();
        // Without a factory, or with a read-only one, insert, update and delete are all disabled.
        if (factory == null || factory.isReadOnly()) {
            canInsert(false);
            canUpdate(false);
            canDelete(false);
        }
    }

    public ZephyrTableMeta(MetaCatalog account, String tableName, ZephyrPath[] paths) {
        super(account);
        setName(tableName);
        this.singularName = tableName;
        this.pluralName = tableName;
        this.paths = paths;
        this.filterParameter = apiFactory == null ? null : apiFactory.getProperties().get(tableName + "*filter");
        this.fieldListParameter = getLocalFieldListParameter(tableName);
        this.bulk = getLocalBulk(tableName);
        this.csvHeaders = getLocalCsvHeaders(tableName);
        this.pagingInfo = new ZephyrPagingSettings(apiFactory, tableName);
        // crud returns null when the operation is disabled, "" when it is enabled with no specific
        // path, and the path otherwise. For example, "orders*insert"="true" gives "", so canInsert
        // is true and insertPath stays null.
        String crud = crud(tableName, "insert");
        canInsert(crud != null);
        insertPath = crud == null || crud.equals("") ? null : crud;
        crud = crud(tableName, "delete");
        canDelete(crud != null);
        deletePath = crud == null || crud.equals("") ? null : crud;
        crud = crud(tableName, "update");
        canUpdate(crud != null);
        updatePath = crud == null || crud.equals("") ? null : crud;
        extendedProperties = parseExtendedProperties(apiFactory == null ? null : apiFactory.getProperties().get(tableName + "*extendedprops"));
    }

    public ZephyrTableMeta(MetaCatalog account, PropertyMap table,
                                 String tableName) {
        super(account);
        setName(tableName);
        String orig = tableName;
        // A view value has the form "source:fieldlist". Fields, paths and settings are then read
        // under the source table's name, while orig keeps the view's own name for its extended
        // properties.
        String view = table.get(tableName + "*view", (String) null);
        // For example, "v*view"="orders:id,name" makes tableName "orders".
        if (view != null) tableName = view.substring(0, view.indexOf(':'));
        String rowid = null;
        List<FieldMetadata> fields = new ArrayList<FieldMetadata>();
        Set<String> fieldNames = new HashSet<String>();
        for (Map.Entry<String, String> e : table.entrySet()) {
            // Keys for other tables, and "*"-style settings, are skipped. Only "<table>.<field>"
            // entries define fields.
            if (!e.getKey().startsWith(tableName + '.')) continue;
            String fieldStr = e.getKey().substring(tableName.length()+1);
            fieldNames.add(fieldStr);
            ColumnInfo f = new ColumnInfo(this, fieldStr, e.getValue());
            fields.add(f);
            // The row-id field is remembered in braces for matching path templates. If several
            // fields are row ids, the last one iterated wins.
            if (f.isRowId()) rowid = '{' + f.getName() + '}';
        }
        setFields(fields);
        List<ZephyrPath> paths = new ArrayList<ZephyrPath>();
        if (apiFactory != null) {
            // Paths are read as *path1, *path2 and so on until the first missing number, so a gap
            // ends the list.
            for (int i = 1; ; ++i) {
                String p = table.get(tableName + "*path" + i);
                if (p == null) break;
                boolean idPath = false;
                if (rowid != null) {
                    int spPos = p.indexOf(' ');
                    if (spPos == -1) spPos = p.length();
                    idPath = p.substring(0, spPos).endsWith(rowid);
                }
                String expandedPath = spliceMetaPathIntoTextPath(p, fieldNames);
                paths.add(new ZephyrPath(apiFactory, expandedPath, idPath));
            }
        }
        this.paths = paths.toArray(new ZephyrPath[paths.size()]);
        filterParameter = table.get(tableName + "*filter");
        fieldListParameter = getLocalFieldListParameter(tableName);
        bulk = getLocalBulk(tableName);
        csvHeaders = getLocalCsvHeaders(tableName);
        this.extendedProperties = parseExtendedProperties(table.get(orig + "*extendedprops", (String) null));
        String crud = crud(tableName, "insert");
        canInsert(crud != null);
        insertPath = crud == null || crud.equals("") ? null : crud;
        crud = crud(tableName, "delete");
        canDelete(crud != null);
        deletePath = crud == null || crud.equals("") ? null : crud;
        crud = crud(tableName, "update");
        canUpdate(crud != null);
        updatePath = crud == null || crud.equals("") ? null : crud;
        // These may be null, in which case the getters fall back to the table name.
        this.singularName = table.get(tableName + "*singular");
        this.pluralName = table.get(tableName + "*plural");
        this.pagingInfo = new ZephyrPagingSettings(apiFactory, tableName);
    }

    private String spliceMetaPathIntoTextPath(String path, Set<String> fieldNames) {
        String orig = path;
        int startPos, endPos;
        startPos = path.indexOf('{');
        endPos = path.indexOf('}', startPos + 1);
        while (startPos > -1 && endPos > -1) {
            String fieldName = path.substring(startPos+1, endPos);
            // Bracketed references are view-based and need to be converted to a meta-based parameter
            // Already parameterized references "{field/*}" don't need to be (assuming the name is valid).
            if (fieldName.endsWith("/*")) {
                fieldName = fieldName.substring(0, fieldName.length() - 2);
            } else {
                path = path.substring(0, startPos + 1) + fieldName + "/*" + path.substring(endPos);
                endPos += 2;
            }
            if (!fieldNames.contains(fieldName)) {
                throw ErrorFactory.newException(9936, new Object[]{"Unknown field \"" + fieldName + "\" in path \"" + orig + "\" in table \"" + name + '"'});
            }
            startPos = path.indexOf('{', endPos + 1);
            // When no '{' remains, startPos is -1 and the loop ends whatever endPos holds.
            endPos = path.indexOf('}', startPos + 1);
        }
        return path;
    }

    @Override
    public Paging getPagingInfo() {
        return pagingInfo;
    }

    @Override
    public void setFields(Collection<? extends FieldMetadata> col) {
        // Primary-key ordinals are renumbered 0, 1, 2 in iteration order, and fields without a key
        // keep -1. For example, keys with ordinals 5 and 2 on the first and third fields become 0
        // and 1.
        int fieldOrdinal = 0;
        for (FieldMetadata f : col) {
            if (f.getPrimaryKeyOrdinal() != -1)
                f.setPrimaryKeyOrdinal(fieldOrdinal++);
        }
        super.setFields(col);
    }

    /**
     * The paths array is a new array holding the same ZephyrPath objects, while the extended
     * properties, paging settings and fields are new copies. Every field of the source must be a
     * ColumnInfo, or the cast throws.
     */
    ZephyrTableMeta(MetaCatalog account, ZephyrTableMeta table) {
        super(account);
        this.setName(table.name);
        this.singularName = table.singularName;
        this.pluralName = table.pluralName;
        this.fieldListParameter = table.fieldListParameter;
        this.filterParameter = table.filterParameter;
        this.bulk = table.bulk;
        this.csvHeaders = table.csvHeaders;
        this.canInsert(table.canInsert());
        this.canUpdate(table.canUpdate());
        this.canDelete(table.canDelete());
        this.insertPath = table.insertPath;
        this.updatePath = table.updatePath;
        this.deletePath = table.deletePath;
        paths = new ZephyrPath[table.paths.length];
        extendedProperties = table.extendedProperties == null ? null : new LinkedHashMap<String, String>(table.extendedProperties);
        System.arraycopy(table.paths, 0, paths, 0, paths.length);
        this.pagingInfo = table.pagingInfo.copy();
        List<FieldMetadata> fields = new ArrayList<FieldMetadata>(table.getFieldCount());
        for (FieldMetadata f : table.getFields()) {
            fields.add(new ColumnInfo(this, (ColumnInfo) f));
        }
        setFields(fields);
    }

    public ZephyrFactory getZephyrFactory() {
        // Null when the factory is absent or is not a ZephyrFactory. Callers below treat that as
        // "no factory-level default".
        return apiFactory instanceof ZephyrFactory ? (ZephyrFactory) apiFactory : null;
    }

    private String crud(String tableName, String crud) {
        if (getFactory() == null || getFactory().isReadOnly()) return null;
        String action = getFactory().getProperties().get(tableName + '*' + crud);
        // An explicit false disables the operation. Missing, empty or true enables it with no
        // path, and any other value is taken as the path.
        if (TextUtils.isFalse(action)) return null;
        if (StringUtils.isEmpty(action) || TextUtils.isTrue(action)) return "";
        return action;
    }

    /**
     * Returns {@code defValue} if {@code override} is absent, {@code null} if it is empty,
     * and {@code override} otherwise.
     *
     * @param override
     *          the local override on the table or field, which may not exist (null)
     * @param defValue
     *          the default value to return if {@code override} is null
     */
    private static String setting(String override, String defValue) {
        if (override == null) return defValue;
        if (StringUtils.isEmpty(override)) return null;
        return override;
    }

    /**
     * The "*bulk" value is kept only when a ZephyrFactory has bulk enabled, or when the factory is
     * not a ZephyrFactory at all.
     */
    private String getLocalBulk(String tableName) {
        if (getFactory() == null) return null;
        String bulkSetting = getFactory().getProperties().get(tableName + "*bulk");
        if (StringUtils.isEmpty(bulkSetting)) return null;
        if (getZephyrFactory() == null || getZephyrFactory().isBulkEnabled())
            return bulkSetting;
        return null;
    }

    private boolean getLocalCsvHeaders(String tableName) {
        if (getFactory() == null) return false;
        String csvSetting = getFactory().getProperties().get(tableName + "*csvheaders");
        // A table-level "*csvheaders" property overrides the factory default. With no
        // ZephyrFactory the default is false.
        if (StringUtils.isEmpty(csvSetting))
            return getZephyrFactory() == null ? false : getZephyrFactory().useCsvHeaders();
        return TextUtils.isTrue(csvSetting);
    }

    private String getLocalFieldListParameter(String tableName) {
        if (getFactory() == null) return null;
        // An absent "*fields" property takes the factory's field-list parameter, an empty one
        // yields null, and any other value is used as given.
        return setting(getFactory().getProperties().get(tableName + "*fields"), getZephyrFactory() == null ? null : getZephyrFactory().getFieldListParameter());
    }

    /**
     * view has the form "source:f1,f2". Each source field whose name is in the comma list is
     * copied onto this table, with its remark. An unknown source table leaves the table unchanged.
     */
    public void processView(MetaCatalog account, ZephyrFactory factory, String view) {
        int colon = view.indexOf(':');
        ZephyrTableMeta source = (ZephyrTableMeta) account.getMetaObject(view.substring(0,colon));
        if (source == null) return;
        String fieldNames = view.substring(colon + 1);
        List<FieldMetadata> fields = new ArrayList<FieldMetadata>(source.getFieldCount());
        for (FieldMetadata f : source.getFields()) {
            if (StringUtils.indexOfItem(fieldNames, f.getName(), ',') <= -1) {
                continue;
            }
            ColumnInfo newField = new ColumnInfo(this, (ColumnInfo) f);
            newField.setRemark(f.getRemark());
            fields.add(newField);
        }
        addFields(fields);
    }

    @Override
    public ColumnContext createNativeMetaField(TableMetadata tm, String fieldName) {
        return new ColumnInfo(this, fieldName);
    }

    private String persistExtendedProperties(Map<String, String> props) {
        if (props == null) return null;
        StringBuilder bldr = new StringBuilder();
        for (Map.Entry<String,String> e : props.entrySet()) {
            if (bldr.length() > 0) bldr.append(',');
            bldr.append(e.getKey()).append('=').append(e.getValue());
        }
        // An empty map is written as null, so the attribute is omitted on persist.
        return bldr.length() == 0 ? null : bldr.toString();
    }

    private Map<String, String> parseExtendedProperties(String persisted) {
        if (persisted == null) return null;
        // Entries are split on commas, and each entry is then split on '='.
        String[] kvPairs = persisted.trim().split(",");
        Map<String, String> map = new LinkedHashMap<String, String>();
        String[] kvSplit;
        for (String kv : kvPairs) {
            kvSplit = kv.trim().split("=");
            // Only entries with exactly two parts are kept. For example, "a=1,b,c=2=3,d=" keeps
            // only a=1: "d=" splits into just ["d"], and "c=2=3" into three parts.
            if (kvSplit.length == 2) {
                map.put(kvSplit[0], kvSplit[1]);
            }
        }
        // An empty result becomes null, matching the null-as-empty convention of the field.
        return map.size() == 0 ? null : map;
    }

    @Override
    protected void parse(XMLStreamReader xml) throws XMLStreamException {
        ApiFactory factory = ((MetaCatalog) parent).getFactory();

        singularName = xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "singular");
        pluralName = xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "plural");
        List<ZephyrPath> paths = new ArrayList<ZephyrPath>();
        // Paths are read as paths1, paths2 and so on until the first missing number. Each is
        // paired with an optional identityPathN flag.
        for (int i = 1; ; ++i) {
            String path = xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "paths" + i);
            if (path == null) break;
            boolean idPath = TextUtils.isTrue(
                    xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "identityPath" + i));
            paths.add(new ZephyrPath(factory, path, idPath));
        }
        this.paths = paths.isEmpty() ? null : paths.toArray(new ZephyrPath[paths.size()]);
        this.insertPath = xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsi");
        this.deletePath = xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsd");
        this.updatePath = xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "pathsu");
        this.fieldListParameter = xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "fieldList");
        this.bulk = xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "bulkable");
        // Missing means true. persistNativeAttributes writes csvHeaders only when it is false.
        this.csvHeaders = !TextUtils.isFalse(xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "csvHeaders"));
        this.extendedProperties = parseExtendedProperties(xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "extendedAttributes"));
        filterParameter = xml.getAttributeValue("http://datadirect.com/cloud/native/zephyr", "filter");
        // Paging read from XML has no global paging attached.
        pagingInfo = new Paging(null, Paging.read(xml));
        // This element's own attributes are all read before the reader is passed to the
        // superclass.
        super.parse(xml);
    }

    @Override
    protected void persistNativeAttributes(XMLStreamWriter xml) throws XMLStreamException {
        // The singular and plural names are written only when they differ from the table name,
        // which mirrors the getters' fallback.
        if (singularName != null && !getName().equals(singularName)) writeAttribute(xml, "singular", singularName);
        if (pluralName != null && !getName().equals(pluralName)) writeAttribute(xml, "plural", pluralName);
        writeAttribute(xml, "fieldList", getFieldListParameter());
        if (pagingInfo != null)
            pagingInfo.persist(xml);
        if (!StringUtils.isEmpty(getFilterParameter())) writeAttribute(xml, "filter", getFilterParameter());
        if (getBulk() != null) writeAttribute(xml, "bulkable", getBulk());
        if (!useCsvHeaders()) writeAttribute(xml, "csvHeaders", "false");
        if (getPaths() != null) {
            for (int i = 1; i <= getPaths().length; ++i) {
                // Attributes are numbered from 1 to match parse. The identity flag is written only
                // when true, since parse treats a missing flag as false.
                writeAttribute(xml, "paths" + i, getPaths()[i-1].toString());
                if (getPaths()[i-1].isIdentityPath())
                    writeAttribute(xml, "identityPath" + i, "true");
            }
        }
        if (insertPath != null) writeAttribute(xml, "pathsi", getInsertPath());
        if (deletePath != null) writeAttribute(xml, "pathsd", getDeletePath());
        if (updatePath != null) writeAttribute(xml, "pathsu", getUpdatePath());
        writeAttribute(xml, "extendedAttributes", persistExtendedProperties(extendedProperties));

        super.persistNativeAttributes(xml);
    }

    private void writeAttribute(XMLStreamWriter xml, String name, String value) throws XMLStreamException {
        // A null or empty value writes nothing, so parse reads it back as null.
        if (!StringUtils.isEmpty(value)) xml.writeAttribute("z", "http://datadirect.com/cloud/native/zephyr", name, value);
    }

    public PagingMode getPagingMode() { return pagingInfo.getMode(); }
    public void setSingularName(String singular) {
        // Storing null when the name equals the table name keeps it out of the persisted XML.
        this.singularName = getName().equals(singular) ? null : singular;
    }

    @Override
    public String getSingularName() {
        return singularName == null ? getName() : singularName;
    }

    public void setPluralName(String plural) {
        this.pluralName = getName().equals(plural) ? null : plural;
    }

    public String getPluralName() {
        return pluralName == null ? getName() : pluralName;
    }

    @Override
    public ZephyrPath[] getPaths() {
        return paths;
    }

    public void setDeletePath(String deletePath) {
        this.deletePath = deletePath;
    }

    public String getDeletePath() {
        return deletePath;
    }

    public void setInsertPath(String insertPath) {
        this.insertPath = insertPath;
    }

    public String getInsertPath() {
        return insertPath;
    }

    public void setUpdatePath(String updatePath) {
        this.updatePath = updatePath;
    }

    public String getUpdatePath() {
        return updatePath;
    }

    /**
     * Sets the query parameter used to pass the field list.
     *
     * @param fieldList
     *          the field list parameter
     */
    public void setFieldListParameter(String fieldList) {
        this.fieldListParameter = fieldList;
    }

    public String getFieldListParameter() {
        return fieldListParameter;
    }

    public String getFilterParameter() {
        return filterParameter;
    }

    public String getStartRowParameter() {
        // The paging getters delegate to pagingInfo, which the constructors and parse set.
        return pagingInfo.getRowOffsetParameter();
    }

    public String getPageNumberParameter() {
        return pagingInfo.getPageNumberParameter();
    }

    public String getPageRowsParameter() {
        return pagingInfo.getPageSizeParameter();
    }

    public String getNextPageElement() {
        return pagingInfo.getNextPageElement();
    }

    public String getNextPageParameter() {
        return pagingInfo.getNextPageParameter();
    }

    public String getTotalResultsElement() {
        return pagingInfo.getTotalRowsElement();
    }

    public String getHasMoreElement() {
        return pagingInfo.getHasMoreElement();
    }

    /**
     * Sets the table's bulk setting.
     *
     * @param bulk
     *          {@code null} if the table does not participate in bulk processing
     */
    public void setBulk(String bulk) {
        this.bulk = bulk;
    }

    public String getBulk() {
        return bulk;
    }

    public boolean useCsvHeaders() {
        return csvHeaders;
    }

    public void prependPath(ZephyrPath path) {
        // A new array one element longer replaces paths, with the new path placed first.
        ZephyrPath[] newPaths = new ZephyrPath[paths.length+1];
        newPaths[0] = path;
        System.arraycopy(paths, 0, newPaths, 1, paths.length);
        this.paths = newPaths;
    }

    public void appendPath(ZephyrPath path) {
        ZephyrPath[] newPaths = new ZephyrPath[paths.length+1];
        System.arraycopy(paths, 0, newPaths, 0, paths.length);
        newPaths[paths.length] = path;
        this.paths = newPaths;
    }

    public String getExtendedProperty(String key) {
        return extendedProperties == null ? null : extendedProperties.get(key);
    }

    public void setExtendedProperty(String key, String value) {
        // Ignore attempts to set a null value on an empty set of extended properties
        if (extendedProperties == null && value == null) return;

        // A null value removes the key, and an emptied map drops back to null.
        if (value == null) {
            extendedProperties.remove(key);
            if (extendedProperties.size() == 0) {
                extendedProperties = null;
            }
        } else {
            if (extendedProperties == null) extendedProperties = new LinkedHashMap<String, String>();
            extendedProperties.put(key, value);
        }
    }

    public String getAllExtendedProperties() {
        return persistExtendedProperties(extendedProperties);
    }

    public void setAllExtendedProperties(String allExt) {
        // The whole map is replaced. A null string, or one with no valid "k=v" entries, clears it
        // to null.
        this.extendedProperties = parseExtendedProperties(allExt);
    }
}

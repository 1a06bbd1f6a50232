package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.AbstractNativeAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.MetaObjectRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.NativeMetaObject;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.OrderedProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PagingInfo;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.PagingMode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.AbstractMetaField;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaItem;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.BoolUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The Zephyr representation of a table: its request paths, the paths of its write actions, the
 * fields parameter and its paging settings, read from the driver properties keyed
 * "table*setting" and "table.column".
 */
public class ZephyrNativeMetaObject extends NativeMetaObject {

    /** Null when the table has no own singular name; getSingularName then gives the name. */
    private String singular;
    private ParsedRequest[] paths = new ParsedRequest[0];
    private String insertPath;
    private String deletePath;
    private String updatePath;
    private String fieldsPath;
    private boolean csvHeaders;
    private ZephyrPagingInfo paging;

    /** A table read back from persisted metadata; a read-only driver allows no writes. */
    public ZephyrNativeMetaObject(MetaObjectRegistry parent) {
        super(parent);
        if (factory == null || factory.isReadOnly()) {
            canInsert(false);
            canUpdate(false);
            canDelete(false);
        }
    }

    /**
     * A table built from the driver properties. With a "name*view" entry of the form
     * "source:..." the columns, paths and settings come from the source object.
     */
    public ZephyrNativeMetaObject(MetaObjectRegistry parent, OrderedProperties properties, String tableName) {
        super(parent);
        setName(tableName);
        String objectName = tableName;
        String view = (String) properties.get(tableName + "*view");
        if (view != null) {
            objectName = view.substring(0, view.indexOf(':'));
        }
        // Action settings are read first: the columns take their createable/updateable from them.
        String action = getActionProperty(objectName, "insert");
        canInsert(action != null);
        insertPath = action == null || action.isEmpty() ? null : action;
        action = getActionProperty(objectName, "delete");
        canDelete(action != null);
        deletePath = action == null || action.isEmpty() ? null : action;
        action = getActionProperty(objectName, "update");
        canUpdate(action != null);
        updatePath = action == null || action.isEmpty() ? null : action;

        String id = null;
        List<ZephyrColumn> columns = new ArrayList<>();
        Set<String> fieldNames = new HashSet<>();
        // Columns come from keys "objectName.field"; the last row id column names the identity
        // placeholder.
        for (Map.Entry<?, ?> e : properties.entrySet()) {
            String key = (String) e.getKey();
            if (key.startsWith(objectName + '.')) {
                String fieldName = key.substring(objectName.length() + 1);
                fieldNames.add(fieldName);
                ZephyrColumn col = new ZephyrColumn(this, fieldName, (String) e.getValue());
                columns.add(col);
                if (col.isRowId()) {
                    id = '{' + col.getName() + '}';
                }
            }
        }
        // Key columns are numbered 0, 1, 2 ... in definition order.
        int key = 0;
        for (ZephyrColumn col : columns) {
            if (col.getPrimaryKeyOrdinal() != -1) {
                col.setPrimaryKeyOrdinal(key++);
            }
        }
        setFields(columns);

        List<ParsedRequest> fixedPaths = new ArrayList<>();
        if (factory != null) {
            // Paths are numbered from 1 up to the first missing number. A path ending in the row
            // id placeholder is an identity path.
            String value;
            for (int i = 1; (value = (String) properties.get(objectName + "*path" + i)) != null; i++) {
                boolean isIdentity = false;
                if (id != null) {
                    int end = value.indexOf(' ');
                    isIdentity = value.substring(0, end == -1 ? value.length() : end).endsWith(id);
                }
                fixedPaths.add(new ParsedRequest(factory, expandPath(value, fieldNames), isIdentity));
            }
        }
        paths = fixedPaths.toArray(new ParsedRequest[fixedPaths.size()]);
        fieldsPath = readFieldsProperty(objectName);
        csvHeaders = readCsvHeadersProperty(objectName);
        singular = (String) properties.get(objectName + "*singular");
        paging = factory instanceof ZephyrDriver ? new ZephyrPagingInfo((ZephyrDriver) factory, objectName) : null;
    }

    /** Marks every {field} of the path with a trailing "/*"; each field must be a column. */
    private String expandPath(String path, Set<String> fieldNames) {
        String orig = path;
        for (int i = path.indexOf('{'), j = path.indexOf('}', i + 1); i > -1 && j > -1;
                i = path.indexOf('{', j + 1), j = path.indexOf('}', i + 1)) {
            String field = path.substring(i + 1, j);
            if (field.endsWith("/*")) {
                field = field.substring(0, field.length() - 2);
            } else {
                path = path.substring(0, i + 1) + field + "/*" + path.substring(j);
                j += 2;
            }
            if (!fieldNames.contains(field)) {
                throw ExceptionFactory.newException(9936, new Object[] {"Unknown field \"" + field + "\" in path \""
                        + orig + "\" in table \"" + getName() + '"'});
            }
        }
        return path;
    }

    /**
     * Null when the action is not allowed (read-only driver or a false setting), "" when it is
     * allowed without its own path (blank or true), or else the path.
     */
    private String getActionProperty(String name, String action) {
        if (factory == null || factory.isReadOnly()) {
            return null;
        }
        String val = (String) factory.getProperties().get(name + '*' + action);
        if (BoolUtils.isFalse(val)) {
            return null;
        }
        return StringUtils.isBlank(val) || BoolUtils.isTrue(val) ? "" : val;
    }

    /** An absent setting takes the driver's fields path; a blank one means none. */
    private String readFieldsProperty(String name) {
        if (factory == null) {
            return null;
        }
        String fields = (String) factory.getProperties().get(name + "*fields");
        if (fields == null) {
            return factory instanceof ZephyrDriver ? ((ZephyrDriver) factory).getFieldsPath() : null;
        }
        return StringUtils.isBlank(fields) ? null : fields;
    }

    /** An explicit setting wins; a blank one takes the driver's default. */
    private boolean readCsvHeadersProperty(String name) {
        if (factory == null) {
            return false;
        }
        String value = (String) factory.getProperties().get(name + "*csvheaders");
        if (StringUtils.isBlank(value)) {
            return factory instanceof ZephyrDriver && ((ZephyrDriver) factory).isCsvHeaders();
        }
        return BoolUtils.isTrue(value);
    }

    /**
     * Adds the named columns of another table: the view has the form "table:f1,f2". An unknown
     * table leaves this table unchanged.
     */
    public void processView(MetaObjectRegistry parent, ZephyrDriver driver, String tableAndFields) {
        int colon = tableAndFields.indexOf(':');
        ZephyrNativeMetaObject table = (ZephyrNativeMetaObject) parent.getMetaObject(tableAndFields.substring(0, colon));
        if (table == null) {
            return;
        }
        String fields = tableAndFields.substring(colon + 1);
        for (AbstractMetaField col : table.getFields()) {
            if (StringUtils.indexOfToken(fields, col.getName(), ',') > -1) {
                addChild(new ZephyrColumn(this, (ZephyrColumn) col));
            }
        }
    }

    @Override
    public ZephyrColumn createNativeMetaField(MetaItem parent, String key) {
        return new ZephyrColumn(parent, key);
    }

    @Override
    protected void parse(XMLStreamReader reader) throws XMLStreamException {
        String ns = AbstractNativeAdapter.zephyrNamespaceUri;
        singular = reader.getAttributeValue(ns, "singular");
        List<ParsedRequest> l = new ArrayList<>();
        String val;
        for (int i = 1; (val = reader.getAttributeValue(ns, "paths" + i)) != null; i++) {
            l.add(new ParsedRequest(factory, val, BoolUtils.isTrue(reader.getAttributeValue(ns, "identityPath" + i))));
        }
        paths = l.toArray(new ParsedRequest[l.size()]);
        insertPath = reader.getAttributeValue(ns, "pathsi");
        deletePath = reader.getAttributeValue(ns, "pathsd");
        updatePath = reader.getAttributeValue(ns, "pathsu");
        fieldsPath = reader.getAttributeValue(ns, "fieldList");
        // csvHeaders is written only when false.
        csvHeaders = !BoolUtils.isFalse(reader.getAttributeValue(ns, "csvHeaders"));
        super.parse(reader);
        String pagingName = getName();
        String view = factory == null ? null : (String) factory.getProperties().get(pagingName + "*view");
        if (view != null) {
            pagingName = view.substring(0, view.indexOf(':'));
        }
        paging = factory instanceof ZephyrDriver ? new ZephyrPagingInfo((ZephyrDriver) factory, pagingName) : null;
    }

    @Override
    protected void persistNativeAttributes(XMLStreamWriter writer) throws XMLStreamException {
        if (singular != null && !getName().equals(singular)) {
            writeZephyrAttribute(writer, "singular", singular);
        }
        writeZephyrAttribute(writer, "fieldList", fieldsPath);
        if (!csvHeaders) {
            writeZephyrAttribute(writer, "csvHeaders", "false");
        }
        // Numbered from 1, as parse reads them.
        for (int i = 1; i <= paths.length; i++) {
            writeZephyrAttribute(writer, "paths" + i, paths[i - 1].toString());
            if (paths[i - 1].isIdentity()) {
                writeZephyrAttribute(writer, "identityPath" + i, "true");
            }
        }
        writeZephyrAttribute(writer, "pathsi", insertPath);
        writeZephyrAttribute(writer, "pathsd", deletePath);
        writeZephyrAttribute(writer, "pathsu", updatePath);
        super.persistNativeAttributes(writer);
    }

    private static void writeZephyrAttribute(XMLStreamWriter writer, String name, String value) throws XMLStreamException {
        // Blank values are never written, so they read back as null.
        if (!StringUtils.isBlank(value)) {
            writer.writeAttribute(AbstractNativeAdapter.zephyrNamespacePrefix, AbstractNativeAdapter.zephyrNamespaceUri, name, value);
        }
    }

    @Override
    public String getSingularName() {
        return singular == null ? getName() : singular;
    }

    @Override
    public PagingInfo getPagingInfo() {
        return paging;
    }

    @Override
    public ParsedRequest[] getPaths() {
        return paths;
    }

    /** Throws when the table has no paging settings. */
    public PagingMode getPagingMode() {
        return paging.getMode();
    }

    public String getInsertPath() {
        return insertPath;
    }

    public String getDeletePath() {
        return deletePath;
    }

    public String getUpdatePath() {
        return updatePath;
    }

    /** The fields parameter as "name" or "name=format", or null for none. */
    public String getFieldsPath() {
        return fieldsPath;
    }

    public boolean isCsvHeaders() {
        return csvHeaders;
    }

    public String getFirstRowParam() {
        return paging.getFirstRowParam();
    }

    public String getPageNumberParam() {
        return paging.getPageNumberParam();
    }

    public String getPageSizeParam() {
        return paging.getPageSizeParam();
    }

    public String getHasMoreParam() {
        return paging.getHasMoreParam();
    }

    public String getTotalResultsParam() {
        return paging.getTotalResultsParam();
    }

    public String getNextParamName() {
        return paging.getNextParamName();
    }
}

package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr;

import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ColumnContext;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.ConnectionConfig;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.MetaField;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.FieldMetadata;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type.HSqlType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type.JsonType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type.NativeJsonType;
import com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.zephyr.type.ValueAccessor;

/**
 * A field of a REST table. It is described by a setting "path;option;...": the path of the
 * value in a result row (slash-separated, or a header name with the header option), then any of
 * type=SQLTYPE, json=ARRAY|OBJECT|RAW|HEX, param=name[=format], label=text, export=name, and
 * the flags rowid, key, mandatory, echo, header, content, generated, readonly, deleteflag,
 * lastupdated and long.
 */
public class ColumnInfo extends FieldMetadata implements MetaField, ColumnContext {
    private final ZephyrTableMeta table;
    private String path;
    private HSqlType type = HSqlType.VARCHAR;
    private JsonType jsonType = JsonType.VALUE;
    private String param;
    private String label;
    private String exportName;
    private boolean rowId, mandatory, echoed, header, content, generated, readOnly, deleteFlag, lastUpdated, longValue;

    public ColumnInfo(ZephyrTableMeta table, String name) {
        super(name);
        this.table = table;
        this.path = name;
    }

    public ColumnInfo(ZephyrTableMeta table, String name, String spec) {
        this(table, name);
        String[] options = spec == null ? new String[0] : spec.split(";");
        if (options.length > 0 && !options[0].isEmpty()) {
            path = options[0];
        }
        for (int i = 1; i < options.length; i++) {
            String option = options[i].trim();
            int eq = option.indexOf('=');
            String key = (eq == -1 ? option : option.substring(0, eq)).toLowerCase();
            String value = eq == -1 ? null : option.substring(eq + 1);
            switch (key) {
                case "type": type = HSqlType.valueOf(value.toUpperCase()); break;
                case "json": jsonType = JsonType.valueOf(value.toUpperCase()); break;
                case "param": param = value; break;
                case "label": label = value; break;
                case "export": exportName = value; break;
                case "rowid": rowId = true; setPrimaryKeyOrdinal(0); break;
                case "key": setPrimaryKeyOrdinal(0); break;
                case "mandatory": mandatory = true; break;
                case "echo": echoed = true; break;
                case "header": header = true; break;
                case "content": content = true; break;
                case "generated": generated = true; break;
                case "readonly": readOnly = true; break;
                case "deleteflag": deleteFlag = true; break;
                case "lastupdated": lastUpdated = true; break;
                case "long": longValue = true; break;
                default:
                    throw new IllegalArgumentException("Unknown option \"" + option + "\" of field " + name);
            }
        }
    }

    /**
     * Copies a field for another table.
     */
    public ColumnInfo(ZephyrTableMeta table, ColumnInfo other) {
        this(table, other.getName());
        path = other.path;
        type = other.type;
        jsonType = other.jsonType;
        param = other.param;
        label = other.label;
        exportName = other.exportName;
        rowId = other.rowId;
        mandatory = other.mandatory;
        echoed = other.echoed;
        header = other.header;
        content = other.content;
        generated = other.generated;
        readOnly = other.readOnly;
        deleteFlag = other.deleteFlag;
        lastUpdated = other.lastUpdated;
        longValue = other.longValue;
        setPrimaryKeyOrdinal(other.getPrimaryKeyOrdinal());
        setRemark(other.getRemark());
    }

    public String getPath() {
        return path;
    }

    public String getParam() {
        return param;
    }

    public String getLabel() {
        return label;
    }

    public String getExportName() {
        return exportName;
    }

    public HSqlType getHSqlType() {
        return type;
    }

    public NativeJsonType getNativeType() {
        return new NativeJsonType(getNativeTypeName(), jsonType);
    }

    public String getNativeTypeName() {
        return jsonType == JsonType.VALUE ? type.name() : jsonType.name();
    }

    public ValueAccessor getAccessor() {
        return new ValueAccessor(type);
    }

    @Override
    public MetaPath getMetaPath() {
        return new MetaPath(table == null ? "" : table.getName(), getName());
    }

    /**
     * @return the value as text for a request URL
     */
    public String formatValueForQuery(Object value, ConnectionConfig config) {
        return getAccessor().formatValue(value, this, config).toString();
    }

    public boolean fromHttpHeader() {
        return header;
    }

    public boolean fromHttpContent() {
        return content;
    }

    public boolean isRowId() {
        return rowId;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public boolean isEchoed() {
        return echoed;
    }

    public boolean isGenerated() {
        return generated;
    }

    public boolean isCreateable() {
        return !readOnly;
    }

    public boolean isUpdateable() {
        return !readOnly && !rowId;
    }

    public boolean isDeleteFlag() {
        return deleteFlag;
    }

    public boolean isLastUpdated() {
        return lastUpdated;
    }

    public boolean isLongValue() {
        return longValue;
    }
}

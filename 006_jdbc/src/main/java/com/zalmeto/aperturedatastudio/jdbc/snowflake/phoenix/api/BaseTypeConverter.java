/*
 * Turns nested document values (rows, UDTs, tuples, maps, sets and lists) into flat result rows of
 * column values, with one output row for each combination of iterated collection items. The
 * constructor sizes a stack of FieldState levels to the deepest encoded metadata path. read()
 * consumes rowsToSkip, enforces rowLimit and calls readNext, which works in one of three modes: it
 * walks a buffered pendingValue, unwinds the root path over each row that loadRow supplies, or
 * emits one output row per loaded row. readValue walks an encoded path recursively and registers
 * each container it enters in levels. advanceLevels then steps those level indices like an
 * odometer, and fillRowValues reads every column against the current indices.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.ddtek.portal.api.LoggerAPI;
import org.apache.http.Header;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.StringUtils;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.ListValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.ListData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.MapData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.MapValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.Row;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.SetData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.TupleData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.UdtValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.data.ValueFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NativeField;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.NestingMode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaPath;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.DateTimeHandler;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.type.TimeValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.convert.Converter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.AggregateContext;

import java.sql.Types;
import java.text.ParseException;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;

/**
 * Abstract reader; subclasses must implement loadRow and may override the protected hooks for
 * paths, defaults, headers and parameter rows.
 */
public abstract class BaseTypeConverter extends PagedResultReader {
    /**
     * nullValueFor indexes this table by a type ordinal in unwind mode, so an unwound missing
     * value becomes a placeholder named "NULL" of the expected container kind instead of a Java
     * null; slot 0 stays null.
     */
    private static final DataValue[] NULL_VALUES = {
            null,
            new UdtValue("NULL"),
            new UdtValue("NULL"),
            new TupleData("NULL"),
            new SetData("NULL"),
            new ListData("NULL"),
            new MapData("NULL")
    };
    /**
     * Child readers share this reader's root row through setRootRow; readerAt and getReaderCount
     * index this array directly.
     */
    protected BaseTypeConverter[] childReaders = null;
    /**
     * Holds one slot per query field, filled in column order by fillRowValues, plus extra slots
     * for the query block's aliases.
     */
    protected final DataValue[] values;
    /**
     * When true, readNext iterates pendingValue without calling loadRow, and fillRowValues reads
     * non-reference columns relative to pendingValue.
     */
    protected boolean buffered;
    /**
     * Row currently being unwound; readNext sets it to null once its combinations are used up, so
     * that the next call loads a fresh row.
     */
    private Row rootRow;
    /**
     * Encoded bytes of the table's root path; null means each loaded row yields exactly one output
     * row.
     */
    private byte[] rootPathBytes;
    protected MetaPath rootPath;
    /**
     * Depth recorded when a READ_ZERO walk stops; buffered column reads start from one level above
     * it, because readValue increments depth on entry.
     */
    private int unwindDepth;
    private final boolean unwind;
    protected boolean emptyRow;
    /**
     * Value reached by unwinding the root path for the current output row; null makes readNext
     * walk the root path again.
     */
    private DataValue pendingValue;
    /**
     * Per-depth iteration state, with index 0 holding the root row; advanceLevels treats the
     * indices as odometer digits.
     */
    private BaseTypeConverter.FieldState[] levels = null;
    /**
     * Current nesting depth during readValue: it is raised when a non-null parent is entered and
     * lowered in the finally block.
     */
    private int depth;
    /**
     * Name of the root-row field whose value begins every Hierarchy value.
     */
    private final String rowIdColumn;
    /**
     * Reused buffer for building Hierarchy strings, so each call clears it first.
     */
    private final StringBuilder hierarchyBuilder = new StringBuilder();
    /**
     * Together with the three fields below, records a container, its level and the path position
     * from the last readValue, so a later column with the same path prefix can resume there.
     */
    private DataValue savedValue;
    private int savedPathIndex;
    private int savedLevel;
    private byte[] savedPath;

    protected final ResultCursorBase resultCursor;
    protected final LoggerAPI logger;
    protected Column[] columns;

    /**
     * Derives the depth of the levels array from the table path and every column path, then caches
     * the column array for getData.
     */
    public BaseTypeConverter(QueryBlock queryBlock, AbstractPhoenixSession session, ResultCursorBase cursor) {
        super(queryBlock, session);
        logger = session.logBuilder;
        rowIdColumn = session.getMetaMap().getNativeMetadata().getRowIdColumnName();
        resultCursor = cursor;
        DbTableMeta tableMeta = queryBlock.getTableMetadata();
        int maxDepth = 0;
        rootPath = metaPathOf(tableMeta);
        unwind = tableMeta.getExtras() == NestingMode.UNWIND;
        if (rootPath != null) {
            rootPathBytes = rootPath.getBytes();
            maxDepth = rootPath.getDepth();
        } else {
            rootPathBytes = null;
        }

        int nf = getFieldCount();

        for (int i = 0; i < nf; i++) {
            MetaPath path = metaPathOf(query.getColumn(i));
            if (maxDepth < path.getDepth()) {
                maxDepth = path.getDepth();
            }
        }
        // One extra level is needed because levels[0] holds the root row: if the deepest path
        // depth is 2, levels gets 3 entries.
        maxDepth++;
        levels = new BaseTypeConverter.FieldState[maxDepth];
        for (int i = 0; i < maxDepth; i++) {
            levels[i] = new BaseTypeConverter.FieldState();
        }

        // Alias slots follow the field slots, so an alias index is at least getFieldCount().
        values = new DataValue[getFieldCount() + (null == queryBlock.aliases ? 0 : queryBlock.aliases.length)];
        columns = new Column[getFieldCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = query.getColumn(i);
        }
    }

    /**
     * Hook that fillRowValues calls before reading any column; empty by default.
     */
    protected void prepareRow() {

    }

    /**
     * Overridable source of the root path; the constructor and readNext rely on its bytes.
     */
    protected MetaPath metaPathOf(DbTableMeta tableMeta) {
        return tableMeta.getTypeMeta();
    }
    /**
     * Overridable source of a column's path; the constructor sizes levels from it, and
     * fillRowValues reads it.
     */
    protected MetaPath metaPathOf(Column column) {
        return column.getValueType();
    }

    public BaseTypeConverter readerAt(int idx) {
        return childReaders[idx];
    }

    @Override
    public int getReaderCount() {
        return childReaders.length;
    }

    /**
     * Without a root path the whole row is the current value; otherwise it is the unwound element.
     */
    protected DataValue currentValue() {
        return rootPath == null ? rootRow : pendingValue;
    }

    @Override
    public Object getData(int index) {
        DataValue value = values[index];
        if (columns[index].hasExpression()) {
            value = computeSpecial(columns[index], value);
        }
        if (value == null || value.getValueType() == ColumnType.Null) {
            return null;
        }
        try {
            return columns[index].resolve(context, value);
        } catch (PhoenixException ex) {
            throw ex;
        } catch (Exception ex) {
            throw PhoenixErrorFactory.createError(null, ex, 9925);
        }
    }

    /**
     * Handles three expression forms; any other expression throws IllegalArgumentException.
     */
    protected DataValue computeSpecial(Column column, DataValue value) {
        String expr = ((NativeColumn) column.getDefinition()).getExpression();
        if (expr.equals("rownum()")) {
            // rowsReturned has already been incremented by read, so the first row reports 1.
            return ValueFactory.INSTANCE.createInteger(null, rowsReturned);
        } else if (expr.equals("rowid()")) {
            // Row id is the hex digest of every non-expression, non-null column value, written in
            // column order; rows with equal values therefore get equal ids.
            ByteBuilder builder = new ByteBuilder();
            for (int i = 0; i < columns.length; i++) {
                if (!columns[i].hasExpression()) {
                    DataValue val = values[i];
                    if (val != null && val.getValueType() != ColumnType.Null) {
                        val.writeTo(builder);
                    }
                }
            }
            return ValueFactory.INSTANCE.createUnnamedString(builder.digestHex());
        } else if (expr.matches("header\\([-a-zA-Z0-9]+\\)")) {
            // substring(7, length-1) strips "header(" and the closing parenthesis, so
            // "header(X-Id)" looks up "X-Id".
            return readHeader(column, expr.substring(7, expr.length()-1));
        } else {
            throw new IllegalArgumentException(expr);
        }
    }

    /**
     * Looks up a header through findHeader and converts its text to the column's date, timestamp
     * or time type using the column's formatting; other types stay strings.
     */
    private DataValue readHeader(Column column, String name) {
            DataValue value;
        Header header = findHeader(name);
        if (header == null) {
            return null;
        }
        final String textValue = header.getValue();
        if (header.getValue() == null) {
            return null;
        }
        // An empty header is returned as an empty string without parsing, so date columns never
        // try to parse "".
        if (header.getValue().isEmpty()) {
            return ValueFactory.INSTANCE.createUnnamedString("");
        }
        String format = ((NativeColumn) column.getDefinition()).getFormatting();
        try {
            switch (column.getDataType()) {
                case Date:
                    value = ValueFactory.INSTANCE.createTyped(null, ColumnType.Date,
                            DateTimeHandler.parseTimestamp(textValue, Types.DATE, format, false));
                    break;
                case Timestamp:
                case TimestampWithTimeZone:
                    value =  ValueFactory.INSTANCE.createTyped(null, ColumnType.Timestamp,
                            DateTimeHandler.parseTimestamp(textValue, Types.TIMESTAMP, format, false));
                    break;
                case Time:
                case TimeWithTimeZone:
                    value = ValueFactory.INSTANCE.createTyped(null, ColumnType.Time,
                            TimeValueConverter.parseTime(textValue, format, false));
                    break;
                default:
                    value = ValueFactory.INSTANCE.createUnnamedString(textValue);
            }
            return value;
        } catch (ParseException ex) {
            Converter.reportConversionError(column, ColumnType.VarChar, column.getDataType(), textValue,
                    ex.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Converts the raw slot with the converter for the aggregate's JDBC type code, precision and
     * scale; unlike getData it does not evaluate expressions and only checks for Java null.
     */
    @Override
    public Object getDataForAggregatedColumn(int index, AggregateContext type) {
        DataValue value = values[index];
        if (value == null) {
            return null;
        }
        try {
            return ColumnType.fromJdbcType(type.getTypeCode()).getConverter()
                    .convert(context, null, value, type.getPrecision(),
                            type.getScale());
        } catch (PhoenixException ex) {
            throw ex;
        } catch (Exception ex) {
            throw PhoenixErrorFactory.createError(null, ex, 9925);
        }
    }

    /**
     * Hook returning null, so header() columns yield null unless a subclass supplies headers.
     */
    public Header findHeader(String name) {
        return null;
    }

    /**
     * Reopens the reader and clears all iteration levels so that unwinding starts from index 0
     * again.
     */
    public void restart() {
        _closed = false;
        clearLevelsFrom(0);
    }

    private void clearLevelsFrom(int index) {
        for (int i = index; i < levels.length; i++) {
            levels[i].reset();
        }
    }

    /**
     * Outside unwind mode a missing value stays a Java null.
     */
    private DataValue nullValueFor(int ordinal) {
        if (unwind) {
            return NULL_VALUES[ordinal];
        } else {
            return null;
        }
    }

    /**
     * READ_ZERO walks the root path for unwinding; READ_STRING and READ_BINARY read non-UDT and
     * UDT columns, flattening containers into a single value.
     */
    private static final int READ_ZERO = 0;
    private static final int READ_STRING = 1;
    private static final int READ_BINARY = 2;

    /**
     * Applied when a path ends at a container: READ_ZERO records unwindDepth and treats an empty
     * list as missing, while the other modes serialize the container whole.
     */
    private DataValue convertForMode(DataValue value, int mode) {
        DataValue result = value;
        switch (mode) {
            case READ_ZERO:
                unwindDepth = depth;
                if (value instanceof ListValue) {
                    if (((ListValue) value).size() == 0) {
                        result = null;
                    }
                }
                break;
            case READ_STRING:
                StringBuilder builder = value.appendValue(new StringBuilder(), false);
                // Once the container at this level is flattened into one value, that level and
                // every deeper one are cleared so advanceLevels does not iterate its items as
                // extra rows.
                if (depth < levels.length && value == levels[depth].value) {
                    clearLevelsFrom(depth);
                }
                result = ValueFactory.INSTANCE.createRaw(value.getName(), builder);
                break;
            case READ_BINARY:
                ByteBuilder bytes = new ByteBuilder();
                bytes = context.createRaw(bytes, value, false);
                if (depth < levels.length && value == levels[depth].value) {
                    clearLevelsFrom(depth);
                }
                result = ValueFactory.INSTANCE.createBinary(value.getName(), bytes.toBinaryValue());
                break;
        }
        return result;
    }

    /**
     * Records only a new parent at a depth inside 1..levels.length-1; the root level is never
     * remembered, so savedLevel > 0 signals a usable prefix.
     */
    private void rememberPath(byte[] path, DataValue value, int start) {
        if (depth > 0 && depth < levels.length && savedValue != value) {
            savedPathIndex = start;
            savedLevel = depth;
            savedPath = path;
            savedValue = value;
        }
    }

    private void clearSaved() {
        savedValue = null;
        savedPathIndex = 0;
        savedLevel = 0;
        savedPath = null;
    }

    /**
     * Follows an encoded path from startIndex through parent, recursing one container per call.
     * Each container kind reads its own path fields: a name and type ordinal for UDT or Row, an
     * index and a size for Tuple, a key/value selector and an ordinal for Map, an ordinal for Set,
     * and a count and an ordinal for List. Iterated items are taken from levels[depth].index, and
     * reaching the end of the path hands the container to convertForMode.
     */
    protected DataValue readValue(byte[] rootPath, int startIndex, final DataValue value, final int readMode) {
        ListValue list2 = null;
        MapData map = null;
        DataValue result = null;
        int ordinal = -1;
        int index = -1;
        ColumnType type;
        int pos = startIndex;
        DataValue parent = value;
        // A null parent starts at the root row on level 0; depth is not raised for it, and the
        // finally block skips the decrement for Row.
        if (parent == null) {
            type = ColumnType.Row;
            parent = rootRow;
            levels[0].setValue(parent);
        } else {
            type = parent.getValueType();
            depth++;
            // A READ_ZERO walk registers the container on every level; column reads register it
            // only while depth is within the levels array.
            if (readMode == READ_ZERO || depth < levels.length) {
                levels[depth].setValue(parent);
            }
        }
        try {

            int step = 0;
            if (type == ColumnType.UDT || type == ColumnType.Row) {
                MapValue udt = (MapValue) parent;
                if (rootPath == null || pos == rootPath.length) {
                    return convertForMode(parent, readMode);
                }
                // The element holds the field name bytes, and the varint after it holds the
                // expected type ordinal.
                String name = new String(MetaPath.readBytes(rootPath, pos), StringUtils.DEFAULT_CHARSET);
                pos += MetaPath.elementSize(rootPath, pos);
                int var = MetaPath.readVarInt(rootPath, pos);
                pos += MetaPath.varIntSize(rootPath, pos);
                result = udt.getField(name);
                if (result != null) {
                    ColumnType t = ColumnType.values()[var];
                    // If the path expects a complex type other than Variant or Map that differs
                    // from the actual value, and the next element is not a '^' back-reference, the
                    // walk stops here instead of descending.
                    if (t.isComplex() && t != ColumnType.Variant && t != ColumnType.Map &&
                            !(t == result.getValueType()) && !isUdtAt(t, rootPath, pos)) {
                        // A UDT is expected with path remaining, but the value is simple, so there
                        // is nothing to descend into.
                        if (pos < rootPath.length && t == ColumnType.UDT &&
                                result.getValueType().isSimple()) {
                            return null;
                        } else {
                            return convertForMode(result, readMode);
                        }
                    }
                }
                // On a Row, a missing "~" field that expects a map stands for the whole row,
                // copied as a struct.
                if (result == null && type == ColumnType.Row && var == ColumnType.mapOrdinal &&
                        name.equals("~")) {
                    result = udt.toStructCopy();
                    ordinal = ColumnType.mapOrdinal;
                } else {
                    ordinal = var;
                }
            } else if (type == ColumnType.Tuple) {
                TupleData tuple = (TupleData) parent;
                // An empty tuple has no items to select, so the result is null even when path
                // remains.
                if (tuple.size() == 0) {
                    return null;
                } else if (pos == rootPath.length) {
                    return convertForMode(parent, readMode);
                }
                // The first varint selects the tuple item; the second is consumed only to move pos
                // past it.
                int idx = MetaPath.readVarInt(rootPath, pos);
                pos += MetaPath.varIntSize(rootPath, pos);
                int size = MetaPath.readVarInt(rootPath, pos);
                pos += MetaPath.varIntSize(rootPath, pos);
                result = ((ListValue) parent).getItem(idx);
                if (result != null) {
                    ordinal = result.getValueType().ordinal();
                }
            } else if (type == ColumnType.Map) {
                MapData map2 = (MapData) parent;
                if (pos == rootPath.length) {
                    return convertForMode(parent, readMode);
                }
                // ind 0 selects the key of the entry at the current level index, and any other
                // value selects its value; the key is wrapped with fromObject because entries hold
                // plain objects.
                int ind =  MetaPath.readVarInt(rootPath, pos);
                pos += MetaPath.varIntSize(rootPath, pos);
                ordinal = MetaPath.readVarInt(rootPath, pos);
                pos += MetaPath.varIntSize(rootPath, pos);
                if (map2.size() == 0) {
                    return null;
                }
                Map.Entry entry = map2.get(levels[depth].index);
                if (ind == 0) {
                    result = ValueFactory.INSTANCE.fromObject(entry.getKey());
                } else {
                    result = (DataValue) entry.getValue();
                }
                if (result == null) {
                    // A missing entry value clears the deeper levels, so stale containers below
                    // are not iterated.
                    clearLevelsFrom(depth + 1);
                } else {
                    ordinal = result.getValueType().ordinal();
                }
            } else if (type == ColumnType.Set) {
                list2 = (ListValue) parent;
                if (pos == rootPath.length) {
                    return convertForMode(parent, readMode);
                }
                ordinal = MetaPath.readVarInt(rootPath, pos);
                pos += MetaPath.varIntSize(rootPath, pos);
                result = ((ListValue) parent).getItem(levels[depth].index);
            } else if (type == ColumnType.List) {
                list2 = (ListValue) parent;
                if (pos == rootPath.length) {
                    return convertForMode(parent, readMode);
                }
                // count 0 iterates every item through the level index; count n > 0 selects the
                // fixed 1-based item n.
                int count =  MetaPath.readVarInt(rootPath, pos);
                pos += MetaPath.varIntSize(rootPath, pos);
                ordinal = MetaPath.readVarInt(rootPath, pos);
                pos += MetaPath.varIntSize(rootPath, pos);
                // A Position column returns the current item index rather than an item.
                if (ordinal == ColumnType.positionOrdinal) {
                    rememberPath(rootPath, parent, startIndex);
                    return ValueFactory.INSTANCE.createTyped(null, ColumnType.Position, levels[depth].index);
                } else if (ordinal == ColumnType.hierarchyOrdinal) {
                    // Builds "[rowid,i1,...,idepth]" from the row id and each level index; for row
                    // id 7 at depth 2 with indices 0 and 3 this gives "[7,0,3]".
                    hierarchyBuilder.setLength(0);
                    hierarchyBuilder.append('[');
                    rootRow.getField(rowIdColumn).appendValue(hierarchyBuilder, false);
                    for (int i = 1; i <= depth; i++) {
                        hierarchyBuilder.append(',').append(levels[i].index);
                    }
                    hierarchyBuilder.append(']');
                    return ValueFactory.INSTANCE.createTyped(null, ColumnType.Hierarchy, hierarchyBuilder.toString());
                } else if (list2.size() == 0) {
                    return null;
                } else if (count == 0) {
                    levels[depth].singleItem = false;
                    result = list2.getItem(levels[depth].index);
                } else {
                    // The 1-based count becomes a 0-based index, and singleItem makes the level
                    // report one row; for count 2 this gives item 1, and a one-item list returns
                    // null.
                    count--;
                    step = 1;
                    levels[depth].singleItem = true;
                    if (count >= list2.size()) {
                        return null;
                    }
                    result = list2.getItem(count);
                }
            }
            if (result != null) {
                // A map-typed result is normalized: a UDT becomes a struct copy, and an empty
                // complex value counts as missing.
                if (ordinal == ColumnType.mapOrdinal) {
                    if (result.getValueType() == ColumnType.UDT) {
                        result = ((UdtValue) result).toStructCopy();
                        if (result.size() == 0) {
                            if (list2 == parent) {
                                list2 = null;
                            }
                        }
                    }
                    if (result.getValueType().isComplex()) {
                        if (result.size() == 0) {
                            result = null;
                        }
                    }
                } else if (step == 0 && (ordinal == ColumnType.listOrdinal || ordinal == ColumnType.setOrdinal)) {
                    if (result.getValueType() == ColumnType.UDT) {
                        result = ((UdtValue) result).toStructCopy();
                    }
                    if (result.getValueType().isComplex()) {
                        if (result.size() == 0) {
                            result = null;
                        }
                    }
                }
            }

            // Inside a container with path remaining, a run of k '^' bytes after the size varint
            // refers to levels[depth+1-k]; at depth 2, "^^" resolves to levels[1].
            if (type.getCharCode() == 'c' && pos < rootPath.length) {
                int size = MetaPath.readVarInt(rootPath, pos);
                int count = 0;
                while (count < size && rootPath[pos + count + 1] == '^') {
                    count++;
                }
                if (count > 0 && count <= depth + 1) {
                    result = levels[depth + 1 - count].value;
                    ordinal = result.getValueType().ordinal();
                }
            }

            // A missing value ends the walk; in READ_ZERO it becomes the unwind placeholder for
            // the expected ordinal, and unwindDepth marks where it stopped.
            if (result == null) {
                if (readMode == READ_ZERO) {
                    result = nullValueFor(ordinal);
                    unwindDepth = depth;
                }
                rememberPath(rootPath, parent, startIndex);
                return result;
            } else if (ordinal >= ColumnType.simpleOrdinal) {
                rememberPath(rootPath, parent, startIndex);
                return result;
            } else if (ordinal == ColumnType.variantOrdinal) {
                // For a variant, the next varint holds the type the path expects the actual value
                // to have.
                int var = MetaPath.readVarInt(rootPath, pos);
                if (result.getValueType().ordinal() >= ColumnType.simpleOrdinal
                && var >= ColumnType.simpleOrdinal) {
                    rememberPath(rootPath, parent, startIndex);
                    return result;
                }
                if (!(result.getValueType().ordinal() >= ColumnType.simpleOrdinal)) {
                    // A complex value of the expected type is descended into past that varint; a
                    // mismatched type yields the placeholder or null.
                    if (result.getValueType().ordinal() == var) {
                        result = readValue(rootPath, pos + MetaPath.varIntSize(rootPath, pos), result, readMode);
                    } else {
                        result = nullValueFor(var);
                    }
                } else {
                    // A simple value where a container is expected is wrapped in a one-item list
                    // stored on the root row when the table has child paths, so unwinding still
                    // gets one element.
                    if (hasChildPaths(query.getTableMetadata())) {
                        ListData list21 = new ListData(result.getName());
                        list21.add(result);
                        rootRow.putField(list21);
                        rememberPath(rootPath, parent, startIndex);
                        return list21;
                    }
                    // A list expectation whose following varint is 1 accepts the scalar itself.
                    if (var == ColumnType.listOrdinal && (pos + MetaPath.varIntSize(rootPath, pos)) < rootPath.length &&
                            MetaPath.readVarInt(rootPath, pos + MetaPath.varIntSize(rootPath, pos)) == 1) {
                        rememberPath(rootPath, parent, startIndex);
                        return result;
                    }
                    result = nullValueFor(var);
                }
                return result;

            } else {
                // A complex ordinal was expected but the value is simple: string and binary reads
                // serialize it now, while READ_ZERO keeps walking.
                if (result.getValueType().ordinal() >= ColumnType.simpleOrdinal) {
                    switch (readMode) {
                        case READ_STRING:
                            StringBuilder builder = result.appendValue(new StringBuilder(), false);
                            result = ValueFactory.INSTANCE.createUnnamedString(builder);
                            break;
                        case READ_BINARY:
                            ByteBuilder bytes = new ByteBuilder();
                            bytes = context.createRaw(bytes, result, false);
                            result = ValueFactory.INSTANCE.createBinary(null, bytes.toBinaryValue());
                            break;
                        case READ_ZERO:
                            result = readValue(rootPath, pos, result, readMode);
                            break;
                        }
                } else {
                    result = readValue(rootPath, pos, result, readMode);
                }
            }
            return result;
        } finally {
            // Undoes the depth increment made on entry for a non-Row parent, including on early
            // returns and exceptions.
            if (type != ColumnType.Row) {
                depth--;
            }
        }
    }

    /**
     * True only when the root path ends in a list ordinal and some column's path has, two bytes
     * past that point, a simple type ordinal other than Position.
     */
    protected boolean hasChildPaths(DbTableMeta tableMeta) {
        if (tableMeta == null || tableMeta.getTypeMeta() == null) {
            return false;
        }
        byte[] rootPath = tableMeta.getTypeMeta().getBytes();
        int pos = rootPath.length - 1;
        int type = MetaPath.readVarInt(rootPath, pos);
        if (type != ColumnType.listOrdinal) {
            return false;
        }
        Column[] columns = tableMeta.getColumns2();
        for (Column column : columns) {
            byte[] colPath = column.getValueType().getBytes();
            if (pos + 2 < colPath.length) {
                int t = MetaPath.readVarInt(colPath, pos + 2);
                if (t != ColumnType.positionOrdinal) {
                    if (t >= ColumnType.simpleOrdinal) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A UDT whose next path element starts with '^' is a back-reference, resolved later by the '^'
     * check instead of being treated as a type mismatch.
     */
    private static boolean isUdtAt(ColumnType type, byte[] rootPath, int pos) {
        return type == ColumnType.UDT && pos < rootPath.length && MetaPath.readBytes(rootPath, pos)[0] == '^';
    }

    /**
     * Steps the deepest level that still has items left. An exhausted level clears pendingValue
     * and resets itself and all deeper levels before the carry moves up, and levels with zero rows
     * are skipped. With sizes 2 and 3 on levels 1 and 2, the indices go (0,0),(0,1),(0,2), and
     * then level 1 becomes 1 while level 2 is reset and re-registered at 0 on the next walk.
     * Returns false once every level is exhausted.
     */
    private boolean advanceLevels() {
            for (int i = levels.length - 1; i >= 0; i--) {
                int size = levels[i].getNumRows();
                if (size > 0) {
                    if (size > ++levels[i].index) {
                        return true;
                    }
                    pendingValue = null;
                    clearLevelsFrom(i);
                }
            }
            return false;
    }

    @Override
    public final boolean read() {
        if (_closed) {
            if (logger.isFinestLoggable()) {
                logger.startLogMessage();
                logger.addLogPair("status", "closed");
                logger.log(Level.FINEST, "read");
            }
            return false;
        }
        // Skipped rows are consumed through readNext before any row counts toward rowsReturned.
        while (rowsToSkip > 0) {
            if (!readNext()) {
                if (logger.isFinestLoggable()) {
                    logger.startLogMessage();
                    logger.addLogPair("status", "skipped");
                    logger.log(Level.FINEST, "read");
                }
                return false;
            }
            rowsToSkip--;
        }
        // After rowLimit rows the reader closes itself, so later calls return false at once.
        if (rowsReturned < rowLimit) {
           if (readNext()) {
               rowsReturned++;
               if (logger.isFinestLoggable()) {
                   logger.startLogMessage();
                   logger.addLogPair("row", rowsReturned);
                   logger.addSection("row");
                   int col = 0;
                   for (; col < columns.length; col++) {
                       DataValue val = values[col];
                       String name = val == null ? "" : val.getName();
                       // Finest logging calls getData for each column, so expressions and
                       // conversions run, and can throw, during logging; only columns whose name
                       // starts with DDTEK_AGGR are not shown.
                       String valName = name != null && name.startsWith("DDTEK_AGGR") ? "{aggregated result not available for display}" : String.valueOf(getData(col));
                       logger.addLogPair(name, valName);
                   }
                   logger.endSection();
                   logger.log(Level.FINEST, "read");
               }
               return true;
           } else {
               if (logger.isFinestLoggable()) {
                   logger.startLogMessage();
                   logger.addLogPair("status", "not found");
                   logger.log(Level.FINEST, "read");
               }
               return false;
           }
	    }
        _closed = true;
        if (logger.isFinestLoggable()) {
            logger.startLogMessage();
            logger.addLogPair("status", "closing");
            logger.log(Level.FINEST, "read");
        }
	    return false;
    }

    /**
     * Selects one of three modes: buffered unwinding, unwinding the root path over loaded rows, or
     * one output row per loaded row.
     */
    private boolean readNext() {
        if (_closed) {
            return false;
        }
        if (buffered) {
            // Walks the root path until it yields a value; a null value with no level left to
            // advance closes the reader.
            while (pendingValue == null) {
                pendingValue = readValue(rootPathBytes, 0, null, READ_ZERO);
                if (pendingValue == null && !advanceLevels()) {
                    _closed = true;
                    return false;
                }
            }
            fillRowValues();
            // Advancing happens after filling, so exhaustion closes the reader but still returns
            // the row just filled.
            if (!advanceLevels()) {
                _closed = true;
            }
            return true;
        } else if (rootPathBytes != null) {
            if (rootRow == null) {
                if (!loadRow()) {
                    _closed = true;
                    return false;
                }
            }
            // An empty row produces an output row without filling values, and the next call loads
            // again.
            if (emptyRow) {
                rootRow = null;
                return true;
            }
            while (pendingValue == null) {
                pendingValue = readValue(rootPathBytes, 0, null, READ_ZERO);
                // Null or simple unwound values lead to advancing, and a fresh row is loaded once
                // the current row's combinations are used up.
                if (pendingValue == null || pendingValue.getValueType().isSimple()) {
                    if (!advanceLevels()) {
                        rootRow = null;
                        if (!loadRow()) {
                            _closed = true;
                            return false;
                        }
                    }
                }
            }
            fillRowValues();
            lastRowIndex++;
            if (!advanceLevels()) {
                // Dropping the row here makes the next call load a new one.
                rootRow = null;
            }
            return true;
        } else {
            if (!loadRow()) {
                _closed = true;
                return false;
            }
            if (emptyRow) {
                rootRow = null;
                return true;
            }
            return fillRowValues();
        }
    }

    /**
     * Fills values for each field in order against the current level indices; always returns true.
     */
    private boolean fillRowValues() {
        prepareRow();
        int cnt = getFieldCount();
        clearSaved();
        Map<Column, Object> defaults;
        // Per-row parameters come from the cursor for getParamsIndex(); an empty map is treated
        // like none.
        Map<Column, Object> params = resultCursor != null && (defaults = resultCursor.getParamsForRow(getParamsIndex())) != null && !defaults.isEmpty() ?
                defaults : null;
        int savedDepth = depth;
        boolean rwd = false;
        for (int i = 0; i < cnt; i++) {
            Column column = query.getColumn(i);
            // UDT columns are read as binary and all others as strings, which decides how a
            // container reached by the path is flattened.
            int readMode = column.isUdt() ? READ_BINARY : READ_STRING;
            MetaPath metaPath = metaPathOf(column);
            DataValue value = null;
            DataValue cachedValue = null;
            int cachedIndex = 0;
            if (column.getDefinition().isUnbounded()) {
                // Unbounded columns take a parameter or default value; if none is found, value
                // stays null and the column is still read by its path from the root.
                value = resolveDefault(column, params);
            } else {
                // reuse the value remembered for a shared path prefix
                if (savedLevel > 0 && !buffered && metaPath.matchesPrefix(savedPath, savedPathIndex)) {
                    cachedValue = savedValue;
                    cachedIndex = savedPathIndex;
                    // Set one level below savedLevel because readValue raises depth when it enters
                    // the remembered container.
                    depth = savedLevel - 1;
                    rwd = true;
                } else {
                    depth = savedDepth;
                }
            }
            if (value == null) {
                // Reference columns are read from the root row; other columns are read relative to
                // pendingValue, starting after the root path when the column path extends it, with
                // depth placed so that entry lands on unwindDepth.
                if (buffered) {
                    if (column.isReference()) {
                        depth = 0;
                        value = readValue(metaPath.getBytes(), 0, null, readMode);
                    } else if (pendingValue != null) {
                        depth = unwindDepth - 1;
                        int pos = 0;
                        if (rootPathBytes != null && metaPath.getBytes().length > rootPathBytes.length) {
                            pos = rootPathBytes.length;
                        }
                        value = readValue(metaPath.getBytes(), pos, pendingValue, readMode);
                        depth = 0;
                    }
                } else {
                    value = readValue(metaPath.getBytes(), cachedIndex, cachedValue, readMode);
                }
            }
            try {
                values[i] = value;
            } catch (ArrayStoreException ex) {
                // Error 9947 reports the value type, the column's data type and the
                // table-qualified column name.
                throw PhoenixErrorFactory.createErrorWithCauseAndArgs(null, ex, 9947,
                        new Object[]{value == null ? "" : value.getValueType().name(),
                                column.getDataType().name(),
                                column.getParentTable().getName() + '.' + column.getName()});
            }
        }
        // A prefix reuse changed depth, so it is restored for the next root-path walk.
        if (rwd) {
            depth = savedDepth;
        }
        return true;
    }

    /**
     * A non-null row parameter wins and is typed with the column's data type; otherwise the
     * definition's default is used as a string, and if there is none the result is null.
     */
    protected DataValue resolveDefault(Column column, Map<Column, Object> params) {
        if (params != null) {
            Object param = params.get(column);
            if (param != null) {
                return ValueFactory.INSTANCE.createTyped(column.getDefinition().getName(), column.getDataType(), param);
            }
        }
        String defaultValue = defaultValueOf(column.getDefinition());
        if (defaultValue != null) {
            return ValueFactory.INSTANCE.createString(column.getDefinition().getName(), defaultValue);
        }
        return null;
    }

    /**
     * Hook that supplies a column's default text; null means no default.
     */
    protected String defaultValueOf(NativeField definition) {
        return definition.getDefaultValue();
    }

    /**
     * Installs a fresh Row as the root for this reader and, through setRootRow, for every child
     * reader below it.
     */
    protected Row newRow() {
        setRootRow(new Row());
        return rootRow;
    }

    private void setRootRow(Row row) {
        rootRow = row;
        if (childReaders != null) {
            for (BaseTypeConverter reader : childReaders) {
                reader.setRootRow(row);
            }
        }
    }

    /**
     * Row index passed to the cursor for parameter lookup; -1 by default.
     */
    protected int getParamsIndex() {
        return -1;
    }

    /**
     * Loads the next source row; returning false makes readNext close the reader.
     */
    protected abstract boolean loadRow();


    @Override
    public RowCursor getReader(int index) {
        return readerAt(index);
    }

    /**
     * Iteration state for one depth: the container being iterated, the current item index and
     * whether a fixed list position was selected.
     */
    static class FieldState {
        DataValue value;
        int index;
        boolean singleItem;

        /**
         * advanceLevels uses this count: 1 for a fixed position, 0 for an empty level, the size
         * for collection ordinals strictly between tupleAliasOrdinal and simpleOrdinal, and 1 for
         * anything else.
         */
        int getNumRows() {
            if (singleItem) {
                return 1;
            } else if (value == null) {
                return 0;
            } else {
                int id = value.getValueType().ordinal();
                if (id > ColumnType.tupleAliasOrdinal && id < ColumnType.simpleOrdinal) {
                    return value.size();
                } else {
                    return 1;
                }
            }
        }

        /**
         * The first registration starts at index 0. A same-named container replaces the value but
         * keeps the index, so iteration continues across rows; a differently named value is
         * ignored until reset.
         */
        void setValue(DataValue newValue) {
            if (value == null) {
                index = 0;
                value = newValue;
            } else if (Objects.equals(newValue.getName(), value.getName())) {
                value = newValue;
            }
        }

        /**
         * Returns the level to empty, so the next setValue starts it at index 0.
         */
        void reset() {
            value = null;
            index = 0;
            singleItem = false;
        }
    }
}

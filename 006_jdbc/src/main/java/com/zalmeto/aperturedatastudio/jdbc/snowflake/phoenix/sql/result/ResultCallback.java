package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ResultColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.LogMessageBuilder;

/**
 * The metadata of the columns of a result or of the parameters of a statement (HSQLDB's
 * ResultMetaData): per column its label, engine type, names and flags. The arrays are made once by
 * the factory methods and filled in place by the callers; the fields that share an array are
 * names by which the driver layers read the same values.
 */
public final class ResultCallback {

    /** Parameter mode of an IN parameter (ParameterMetaData.parameterModeIn). */
    static final byte MODE_IN = 1;

    public static final ResultCallback EMPTY = new ResultCallback(0, false);

    private final int columnCount;

    public final String[] columnLabels;
    public final String[] labels;
    public final String[] columnNames;
    public final String[] names;

    public final ColumnType[] columnTypes;

    public final ResultColumn[] columns;
    public final ResultColumn[] resultColumns;
    public final ResultColumn[] schemaInfos;
    public final ResultColumn[] columnDescriptors;
    public final ResultColumn[] converters;

    /** The native type name of each column, null where the engine type name applies. */
    public final String[] columnTypeNames;
    public final String[] typeNames;

    /** Parameter modes (ParameterMetaData values); for result columns, the column flags. */
    public final byte[] columnModes;
    public final byte[] flags;
    /** Parameter nullability (ParameterMetaData values). */
    public final byte[] nullable;
    /** The arrays under the names a routine's parameters are filled by. */
    public final byte[] paramModes;
    public final byte[] paramNullable;
    /** The display size of each column, when the source reports them; else null. */
    public int[] displaySizes;

    /** The complex-type code of each column, set by statements whose columns have one. */
    public int[] types;

    private ResultCallback(int count, boolean parameters) {
        columnCount = count;
        columnLabels = new String[count];
        labels = columnLabels;
        columnNames = columnLabels;
        names = columnLabels;
        columnTypes = new ColumnType[count];
        columns = new ResultColumn[count];
        resultColumns = columns;
        schemaInfos = columns;
        columnDescriptors = columns;
        converters = columns;
        columnTypeNames = new String[count];
        typeNames = columnTypeNames;
        columnModes = new byte[count];
        flags = columnModes;
        nullable = new byte[count];
        paramModes = columnModes;
        paramNullable = nullable;
        if (parameters) {
            for (int i = 0; i < count; i++) {
                columnModes[i] = MODE_IN;
                nullable[i] = (byte) java.sql.ParameterMetaData.parameterNullableUnknown;
            }
        }
    }

    /** The metadata of a result of count columns, to be filled in by the caller. */
    public static ResultCallback forColumns(int count) {
        return new ResultCallback(count, false);
    }

    public static ResultCallback allocate(int count) {
        return forColumns(count);
    }

    public static ResultCallback allocateColumns(int count) {
        return forColumns(count);
    }

    public static ResultCallback withColumnCount(int count) {
        return forColumns(count);
    }

    public static ResultCallback ofFields(int count) {
        return forColumns(count);
    }

    public static ResultCallback ofParams(int count) {
        return forParameters(count);
    }

    /** The metadata of count statement parameters, all IN parameters of unknown nullability. */
    public static ResultCallback forParameters(int count) {
        return new ResultCallback(count, true);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public ColumnType[] getColumnTypes() {
        return columnTypes;
    }

    /** Adds the column count and each column's label and type to a log message. */
    public void appendLog(LogMessageBuilder log) {
        log.addLogPair("columnCount", columnCount);
        for (int i = 0; i < columnCount; i++) {
            ColumnType type = columnTypes[i];
            log.addLogPair("column" + (i + 1), columnLabels[i] + " " + (type == null ? "" : type.getTypeName()));
        }
    }
}
